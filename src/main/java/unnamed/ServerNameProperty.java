/*
 * Kotlin property reference for a Profile's server name. get casts its argument to Profile and
 * returns getServerName(), while the name, JVM signature and owner class describe that property.
 * The shared INSTANCE serves wherever a KProperty1 over Profile is expected.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference1;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty1;

public final class ServerNameProperty extends PropertyReference1 {
    public static final KProperty1 INSTANCE = new ServerNameProperty();

    ServerNameProperty() {
    }

    @Override
    public Object get(Object obj) {
        // An argument that is not a Profile fails the cast with ClassCastException.
        return ((Profile) obj).getServerName();
    }

    @Override
    public String getName() {
        return "serverName";
    }

    @Override
    public String getSignature() {
        return "getServerName()Ljava/lang/String;";
    }

    @Override
    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(Profile.class);
    }
}
