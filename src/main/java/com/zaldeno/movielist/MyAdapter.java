/*
 * Passes the activity's commands to the page fragment each one concerns, and returns a neutral
 * default (0, true or null) while that page does not exist. Both page references are set only in
 * instantiateItem. The pick flag is stored and copied to each MovieList instantiated later. A
 * keyword set before the YouTube page has a view stays pending in mSearchKeyword. The first
 * finishUpdate after that view exists delivers it, and until then getQuery reports it.
 */
package com.zaldeno.movielist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The two pages of MainActivity: page 0 the local videos (MovieList), page 1 YouTube
 * (YouTubeListFragment). Each call is handed to the page it concerns. The pages are taken from
 * instantiateItem, so fragments the FragmentManager re-creates are found too; the pick flag and a
 * search that come before their page exists are kept and handed over once it does.
 */
public class MyAdapter extends FragmentPagerAdapter {
    /**
     * Null until page 0 has passed through instantiateItem.
     */
    private MovieList mMovieList = null;
    private YouTubeListFragment mYouTubeList = null;
    /**
     * The latest flag from setPickIntent, reapplied to any MovieList that instantiateItem returns
     * later.
     */
    private boolean mPickIntent = false;
    /**
     * Null when nothing is pending. A second setSearchKeyword before delivery replaces the first
     * keyword.
     */
    private String mSearchKeyword = null;

    public MyAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // The page numbers 0 and 1 used by every routing method depend on this fixed count.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // The base class calls this only when it has no fragment for the position. Every position
        // other than 0 gets a YouTube page.
        if (position == 0) {
            return MovieList.newInstance();
        }
        return YouTubeListFragment.newInstance();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a fragment the FragmentManager re-created or a new one from
        // getItem, so the references are refreshed in both cases.
        Object item = super.instantiateItem(container, position);
        if (item instanceof MovieList) {
            mMovieList = (MovieList) item;
            mMovieList.setPickIntent(mPickIntent);
        } else if (item instanceof YouTubeListFragment) {
            mYouTubeList = (YouTubeListFragment) item;
        }
        return item;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The keyword is cleared before the call, so a later update pass does not run the same
        // search again.
        super.finishUpdate(container);
        // The YouTube page can search only once its list is set up.
        if (mSearchKeyword != null && mYouTubeList != null && mYouTubeList.getView() != null) {
            String keyword = mSearchKeyword;
            mSearchKeyword = null;
            mYouTubeList.setSearchKeyword(keyword);
        }
    }

    public void setPickIntent(boolean pickIntent) {
        mPickIntent = pickIntent;
        if (mMovieList != null) {
            mMovieList.setPickIntent(pickIntent);
        }
    }

    /**
     * Only page 0 has a sort order. Any other page, or page 0 before it exists, reports 0.
     */
    public int getSortOrder(int page) {
        if (page == 0 && mMovieList != null) {
            return mMovieList.getSortOrder();
        }
        return 0;
    }

    public void setSortOrder(int page, int order) {
        if (page == 0 && mMovieList != null) {
            mMovieList.setSortOrder(order);
        }
    }

    public void mediaScan(int page) {
        if (page == 0 && mMovieList != null) {
            mMovieList.mediaScan();
        }
    }

    /**
     * The call is ignored for page numbers other than 0 and 1, or for a page that does not exist
     * yet.
     */
    public void nextPlay(int page, int mode, boolean backword) {
        if (page == 0 && mMovieList != null) {
            mMovieList.NextPlay(mode, backword);
        } else if (page == 1 && mYouTubeList != null) {
            mYouTubeList.NextPlay(mode, backword);
        }
    }

    public void playLastFile(int page) {
        if (page == 0 && mMovieList != null) {
            mMovieList.playLastFile();
        } else if (page == 1 && mYouTubeList != null) {
            mYouTubeList.playLastFile();
        }
    }

    public String getLastPlayFileFullPath(int page) {
        if (page == 0 && mMovieList != null) {
            return mMovieList.getLastPlayFileFullPath();
        } else if (page == 1 && mYouTubeList != null) {
            return mYouTubeList.getLastPlayFileFullPath();
        }
        return null;
    }

    /**
     * A pending keyword takes priority because the YouTube page has not received it. For example,
     * setSearchKeyword("cats") before page 1 exists makes this return "cats".
     */
    public String getQuery() {
        if (mSearchKeyword != null) {
            return mSearchKeyword;
        }
        if (mYouTubeList != null) {
            return mYouTubeList.getQuery();
        }
        return null;
    }

    public void setSearchKeyword(String keyword) {
        // Both the fragment and its view must exist. Otherwise the keyword waits in mSearchKeyword
        // for finishUpdate.
        if (mYouTubeList != null && mYouTubeList.getView() != null) {
            mYouTubeList.setSearchKeyword(keyword);
        } else {
            mSearchKeyword = keyword;
        }
    }

    public void setStandardFeeds(boolean isStandard, String feeds) {
        if (mYouTubeList != null) {
            mYouTubeList.setStandardFeeds(isStandard, feeds);
        }
    }

    public String getCurrentStandardFeed() {
        if (mYouTubeList != null) {
            return mYouTubeList.getCurrentStandardFeed();
        }
        return null;
    }

    /**
     * With no YouTube page, this reports true.
     */
    public boolean isStandard() {
        if (mYouTubeList != null) {
            return mYouTubeList.isStandard();
        }
        return true;
    }

    public String getVideoID() {
        if (mYouTubeList != null) {
            return mYouTubeList.getVideoID();
        }
        return null;
    }

    public String getAuthor() {
        if (mYouTubeList != null) {
            return mYouTubeList.getAuthor();
        }
        return null;
    }
}
