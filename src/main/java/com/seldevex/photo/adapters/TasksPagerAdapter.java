/*
 * Supplies one PhotoTaskFragment page per task to a ViewPager and passes each fragment its task id
 * as the "taskId" argument. Created fragments are remembered by position through weak references,
 * so getFragment returns a page only while it is still alive.
 */
package com.seldevex.photo.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.seldevex.photo.fragments.PhotoTaskFragment;
import com.seldevex.photo.network.beans.Task;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

public class TasksPagerAdapter extends FragmentStatePagerAdapter {

    private List<Task> tasks;
    private Hashtable<Integer, WeakReference<PhotoTaskFragment>> fragments;

    public TasksPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        fragments = new Hashtable<>();
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    @Override
    public Fragment getItem(int position) {
        if (tasks == null) return null;

        PhotoTaskFragment fragment = new PhotoTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("taskId", tasks.get(position).id);
        fragment.setArguments(bundle);

        // A weak reference lets the fragment be collected once the pager drops it; a later getItem
        // for the same position replaces this entry.
        fragments.put(position, new WeakReference<PhotoTaskFragment>(fragment));

        return fragment;
    }

    @Override
    public int getCount() {
        if (tasks == null)
            return 0;

        return tasks.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public PhotoTaskFragment getFragment(int position) {
        WeakReference<PhotoTaskFragment> ref = fragments.get(position);
        return ref == null ? null : ref.get();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged, so
        // all pages are rebuilt from the current task list.
        return POSITION_NONE;
    }
}
