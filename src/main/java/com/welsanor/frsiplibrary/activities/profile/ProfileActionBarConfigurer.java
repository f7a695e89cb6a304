package com.welsanor.frsiplibrary.activities.profile;

import android.support.v7.app.ActionBar;

import unnamed.Function1;
import unnamed.Intrinsics;
import unnamed.Lambda;
import unnamed.R;
import unnamed.Unit;

final class ProfileActionBarConfigurer extends Lambda implements Function1 {
    public static final ProfileActionBarConfigurer INSTANCE = new ProfileActionBarConfigurer();

    ProfileActionBarConfigurer() {
        super(1);
    }

    @Override
    public Object a(Object p1) {
        configure((ActionBar) p1);
        return Unit.a;
    }

    public final void configure(ActionBar receiver$0) {
        Intrinsics.b(receiver$0, "$receiver");
        receiver$0.b(R.string.activity_profile_title);
        receiver$0.b(true);
        receiver$0.a(true);
    }
}
