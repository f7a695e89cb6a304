/*
 * Singleton function object given to the toolbar setup. Invoked with the activity's ActionBar, it
 * sets the profile screen title and shows the up arrow, which FrsipProfileActivity handles by
 * finishing with its result. It returns Unit, as a Kotlin Function1 must.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.support.v7.app.ActionBar;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import unnamed.R;
import kotlin.Unit;

final class ProfileActionBarConfigurer extends Lambda implements Function1 {
    public static final ProfileActionBarConfigurer INSTANCE = new ProfileActionBarConfigurer();

    ProfileActionBarConfigurer() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        configure((ActionBar) p1);
        return Unit.INSTANCE;
    }

    public final void configure(ActionBar receiver$0) {
        Intrinsics.checkParameterIsNotNull(receiver$0, "$receiver");
        receiver$0.setTitle(R.string.activity_profile_title);
        receiver$0.setDisplayHomeAsUpEnabled(true);
        receiver$0.setDisplayShowHomeEnabled(true);
    }
}
