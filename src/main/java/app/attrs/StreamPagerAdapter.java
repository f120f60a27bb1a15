/*
 * Feeds a stream pager: position 0 gets a new StreamListFragment and every other position an
 * UpcomingStreamFragment, while getCount reports the count given to the constructor. Alongside the
 * pager's own fragment handling, it keeps weak references to live fragments by position so callers
 * can reach the current tab through getFragment.
 */
package app.attrs;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

public class StreamPagerAdapter extends FragmentPagerAdapter {
  public int count;
  /**
   * Weak references keyed by position are added in instantiateItem and dropped in destroyItem. getFragment returns null
   * for a position not currently tracked or already collected.
   */
  public final SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

  public StreamPagerAdapter(FragmentManager fragmentManager, int count) {
    super(fragmentManager);
    this.count = count;
  }

  @Override
  public Fragment getItem(final int position) {
    if (position == 0) {
      return new StreamListFragment();
    } else {
      return new UpcomingStreamFragment();
    }
  }

  @Override
  public void destroyItem(final ViewGroup container, final int position, final Object object) {
    fragments.remove(position);
    super.destroyItem(container, position, object);
  }

  @Override
  public Object instantiateItem(final ViewGroup container, final int position) {
    // The superclass may return a fragment the fragment manager already holds instead of calling
    // getItem, so the map is updated here, where every returned fragment passes, rather than in
    // getItem.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragments.put(position, new WeakReference<>(fragment));
    return fragment;
  }

  @Override
  public int getCount() {
    return count;
  }

  public Fragment getFragment(int position) {
    WeakReference<Fragment> weakReference = fragments.get(position);
    if (weakReference != null) {
      return weakReference.get();
    } else {
      return null;
    }
  }
}
