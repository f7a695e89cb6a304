/*
 * Kotlin property reference for a Profile's extension. get casts its argument to Profile and
 * returns getExtension(), while the name, JVM signature and owner class describe that property.
 * The shared INSTANCE serves wherever a KProperty1 over Profile is expected.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference1;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty1;

public final class ExtensionProperty extends PropertyReference1 {
    public static final KProperty1 INSTANCE = new ExtensionProperty();

    ExtensionProperty() {
    }

    @Override
    public Object get(Object obj) {
        // An argument that is not a Profile fails the cast with ClassCastException.
        return ((Profile) obj).getExtension();
    }

    @Override
    public String getName() {
        return "extension";
    }

    @Override
    public String getSignature() {
        return "getExtension()Ljava/lang/String;";
    }

    @Override
    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(Profile.class);
    }
}
