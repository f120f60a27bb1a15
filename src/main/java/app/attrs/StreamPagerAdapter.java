package app.attrs;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.q_2;

import java.lang.ref.WeakReference;

/**
 * Position 0 yields StreamListFragment and every other position yields UpcomingStreamFragment.
 * With count 2, for example, the pager has one of each.
 */
public class StreamPagerAdapter extends q_2 {
  public int count;
  /**
   * Weak references keyed by position are added in g and dropped in a. getFragment returns null
   * for a position not currently tracked or already collected.
   */
  public final SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

  public StreamPagerAdapter(FragmentManager fragmentManager, int count) {
    super(fragmentManager);
    this.count = count;
  }

  @Override
  public Fragment p(final int position) {
    if (position == 0) {
      return new StreamListFragment();
    } else {
      return new UpcomingStreamFragment();
    }
  }

  @Override
  public void a(final ViewGroup container, final int position, final Object object) {
    fragments.remove(position);
    super.a(container, position, object);
  }

  @Override
  public Object g(final ViewGroup container, final int position) {
    Fragment fragment = (Fragment) super.g(container, position);
    fragments.put(position, new WeakReference<>(fragment));
    return fragment;
  }

  @Override
  public int c() {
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
