/*
 * Adds a priority to IntArrayMatcher; matches requires equal priorities before deferring to the
 * inherited matches check.
 */
package unnamed;

public class ExtendedEntry extends IntArrayMatcher {
   public int priority = 0;
   
   public ExtendedEntry(){}
   
   public ExtendedEntry(ExtendedEntry that) {
       super(that);
       this.priority = that.priority;
   }
   
   public boolean matches(ExtendedEntry that){
       if (that.priority != this.priority) {
           return false;
       }       
       return super.matches(that);
   }
}
