// Stand-in for PaperParcel's @PaperParcel annotation (nz.bradcampbell:paperparcel, not served): it
// marks a class whose PaperParcel<Name> class (kept in the source tree, no processor runs) parcels it.
package paperparcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface PaperParcel {
}
