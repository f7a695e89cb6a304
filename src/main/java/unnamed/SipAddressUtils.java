/*
 * Splits and builds addresses shaped like local@domain/params using only the first '@' and the
 * first '/'. Each getter returns one part, or empty text when that part is absent; getFirstSegment
 * and isValid take non-null text, and the others return null for null input. isValid needs every
 * part non-empty, and buildFullAddress joins parts back together.
 */
package unnamed;

public class SipAddressUtils {
    private static final BoundedMap<String, String> domainCache = new BoundedMap<String, String>(100);
    private static final BoundedMap<String, String> userCache = new BoundedMap<String, String>(100);
    /**
     * Returns the text before the first '@', so "a@b/c" gives "a". It gives "" when there is no
     * '@', when the '@' starts the text, or when a '/' comes before it.
     */
    public static String getDomain(String jidstr){
        if(jidstr==null) return null;
        int first = jidstr.indexOf('@');
        if(first<=0) return "";
        int slash = jidstr.indexOf('/');
        if(slash>=0&&slash<first) return "";
        return jidstr.substring(0,first);
    }
    /**
     * Traced on "a@b/c": start is 2 and the '/' sits at 3, giving "b". With no '@', start is 0, so
     * "x/y" gives "x". A '/' at index 0 counts as none.
     */
    public static String getUser(String jidstr){
        if(jidstr==null) return null;
        int start = jidstr.indexOf('@');
        start++;
        if(start>jidstr.length()) return "";
        int end = jidstr.indexOf('/');
        if(end>0){
            if(end>=start) return jidstr.substring(start,end);
            else return jidstr.substring(0,end);  //the '/' comes before the '@'
        }
        return jidstr.substring(start);
    }
    public static String getParams(String jidstr){
        if(jidstr==null) return null;
        int start = jidstr.indexOf('/');
        start++;
        // start is 0 only when indexOf found no '/', so the result is "".
        if(start>jidstr.length()||start<=0) return "";
        return jidstr.substring(start);
    }
    /**
     * The resource of a full JID ("a@b/c" gives "c"): the same text as getParams.
     */
    public static String getResource(String jidstr){
        return getParams(jidstr);
    }
    /**
     * target must be non-null; a leading '/' gives "".
     */
    public static String getFirstSegment(String target){
        int k = target.indexOf('/');
        if(k<0) return target;
        if(k==0) return "";
        return target.substring(0,k);
    }
    /**
     * "a@b" fails here because it has no text after a '/'.
     */
    public static boolean isValid(String sipaddress){
        String domain = getDomain(sipaddress);
        if(domain.length()==0) return false;
        String user = getUser(sipaddress);
        if(user.length()==0) return false;
        String param = getParams(sipaddress);
        if(param.length()==0) return false;
        return true;
    }
    /**
     * domainpart must be non-null; a null localpart gives the domain alone.
     */
    public static String buildSipAddressFromChars (CharSequence localpart, CharSequence domainpart) {
        return buildSipAddress(localpart!=null?localpart.toString():null,domainpart.toString());
    }

    public static String buildSipAddress(String localpart, String domainpart) {
        return buildFullAddress(localpart, domainpart, null);
    }

    public static String buildFullAddress(String localpart, String domainpart, String paramspart) {
        if(domainpart==null)
            throw new IllegalArgumentException("domainpart must not be null");
        int localLength= localpart != null ? localpart.length() : 0;
        int domLength = domainpart.length();
        int paramsLength = paramspart!= null ? paramspart.length() : 0;

        // The two extra chars leave room for the '@' and the '/'.
        StringBuilder strbuf = new StringBuilder(domLength + localLength + paramsLength + 1 + 1);
        // A null or empty localpart drops the '@', so ("", "b", "c") builds "b/c".
        if (localLength > 0) {
            strbuf.append(localpart);
            strbuf.append('@');
        }
        strbuf.append(domainpart);
        if (paramsLength > 0) {
            strbuf.append('/');
            strbuf.append(paramspart);
        }
        return strbuf.toString();
    }
    public static String concatTabbed(String str1, String str2){
        return str1+"\t"+str2;
    }
}
