package com.brivitra.patientengagement.core.component;

/**
 * Marker for the API that a component offers to the others through {@link ComponentAPIProvider}.
 */
public interface IComponentAPI {
}
