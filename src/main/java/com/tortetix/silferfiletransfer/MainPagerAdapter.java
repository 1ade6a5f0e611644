/*
 * Supplies the main pager's three pages, creating a new HotspotFragment, QrScanFragment or
 * FriendsFragment for positions 0, 1 and 2.
 */
package com.tortetix.silferfiletransfer;

public final class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    
    /**
     * getCount returns this value, and it must match the cases in getItem, which returns null for
     * any other position.
     */
    final int pageCount = 3;
    
    public MainPagerAdapter(android.support.v4.app.FragmentManager fm){
        
        super(fm);
    }
 
    @Override
    public int getCount() {
        
        return pageCount;
    }
 
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        
        android.support.v4.app.Fragment fragment = null;
        
        switch (position){
        
            case 0: fragment = new HotspotFragment();
                    break;
            case 1: fragment = new QrScanFragment();
                    break;
            case 2: fragment = new FriendsFragment();
                    break;
        }
        
        return fragment;
    }
}
