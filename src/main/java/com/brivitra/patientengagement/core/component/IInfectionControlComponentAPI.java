package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * API of the infection-control component: the status widget shown on a login card before login.
 */
public interface IInfectionControlComponentAPI extends IComponentAPI {
    /**
     * @param liveModel the widget's model from an earlier build; null to make a new one
     * @return the widget; null when the organization shows none
     */
    @Nullable
    View makePreloginCovidStatusWidget(Context context, Activity activity, IPEPhonebookEntry entry, IPETheme theme, @Nullable LiveModel liveModel);
}
