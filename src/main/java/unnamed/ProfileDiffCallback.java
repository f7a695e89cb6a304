/*
 * Tells DiffUtil how ProfileAdapter's old and new row lists differ. Items count as the same only
 * when both entries are the identical object. Contents count as the same when equals holds, which
 * for ProfileItem means equal profiles.
 */
package unnamed;

import android.support.v7.util.DiffUtil;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileDiffCallback extends DiffUtil.Callback {
    private final List<RecyclerItem> mOldList;
    private final List<RecyclerItem> mNewList;

    public ProfileDiffCallback(List<? extends RecyclerItem> oldList, List<? extends RecyclerItem> newList) {
        super();
        // Unchecked casts drop the wildcard so get returns RecyclerItem; the lists are only read
        // here.
        mOldList = (List<RecyclerItem>) oldList;
        mNewList = (List<RecyclerItem>) newList;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldList.get(oldItemPosition) == mNewList.get(newItemPosition);
    }

    @Override
    public int getOldListSize() {
        return mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual(mOldList.get(oldItemPosition), mNewList.get(newItemPosition));
    }
}
