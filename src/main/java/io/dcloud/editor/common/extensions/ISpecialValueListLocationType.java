package io.dcloud.editor.common.extensions;

/**
 * A handler whose proposals depend on where the value is written.
 */
public interface ISpecialValueListLocationType {
	void setLocationType(SpecialValueLocationType locationType);
}
