package com.brivitra.patientengagement.core.session;

/**
 * A person with an index in the user's list of patients; -1 when it has none.
 */
public interface IPEPatientIndex {
    int getPatientIndex();
}
