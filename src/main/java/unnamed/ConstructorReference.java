package unnamed;

import android.content.Context;

/**
 * Bound to the three-argument ScheduleManager2 constructor. a unboxes the Boolean and truncates
 * any Number with intValue before calling create.
 */
final class ConstructorReference extends cbi implements caz {
    public static final ConstructorReference INSTANCE = new ConstructorReference();

    public final ScheduleManager2 create(Context p1, boolean p2, int p3) {
        return new ScheduleManager2(p1, p2, p3, (cbg)null);
    }

    @Override
    public Object a(Object context, Object remote, Object offsetSeconds) {
        return create((Context)context, ((Boolean)remote).booleanValue(), ((Number)offsetSeconds).intValue());
    }

    ConstructorReference() {
        super(3);
    }

    @Override
    public final String a() {
        return "<init>";
    }

    @Override
    public final String b() {
        // JVM descriptor of a constructor taking (Context, boolean, int) and returning void.
        return "<init>(Landroid/content/Context;ZI)V";
    }

    @Override
    public final cce c() {
        return cbo.a(ScheduleManager2.class);
    }
}
