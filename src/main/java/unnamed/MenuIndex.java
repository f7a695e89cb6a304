package unnamed;

import java.util.List;

/** Position of an element in a list, or -1 when the list does not hold it. */
public final class MenuIndex {

    private MenuIndex() {
    }

    public static <T> int indexOf(List<? extends T> list, T element) {
        return list.indexOf(element);
    }
}
