package com.brivitra.patientengagement.core.component;

/**
 * An activity or fragment that hosts component fragments.
 */
public interface IComponentHost {
    void setToolBarVisibility(boolean visible);

    void closeComponentFragment(int id);
}
