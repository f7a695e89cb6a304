/*
 * Holds a code and label string pair. copy, the copying constructor and clone each give an
 * instance with new String objects for both fields.
 */
package unnamed;

public class CodedLabel implements Cloneable {
    public String code;
    public String label;
    public Object clone() throws CloneNotSupportedException {
    	 // Delegates to copy, so no CloneNotSupportedException is raised here.
    	 return copy();
    }
    public CodedLabel()
    {    code=new String("");
    label=new String("");
    	
    }
    public CodedLabel(CodedLabel c)
    {
    	code=new String(c.code);
		label=new String(c.label);
    	
    }
    public CodedLabel copy()
    {
    	CodedLabel r=new CodedLabel();
		r.code=new String(code);
		r.label=new String(label);
		return r;
    }
}
