/*
 * ApptimizeCore.runExperiment calls baseline, or variation with the picked variant's name.
 */
package com.apptimize;

/**
 * The code of a code-block experiment's variants.
 */
public interface ApptimizeExperiment {

	void baseline();

	void variation(String variationName);
}
