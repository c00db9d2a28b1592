/*
 * Stand-in for the NavigationLiveo drawer library (br.liveo, served by no registry): own code
 * written from MainActivity's calls, with only the members it uses. A drawer with a header
 * (mUserName, mUserPhoto) and the list of titles, each with its counter, beside a content container.
 */
package br.liveo.navigationliveo;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import br.liveo.interfaces.NavigationLiveoListener;

public abstract class NavigationLiveo extends AppCompatActivity {

    public TextView mUserName;
    public ImageView mUserPhoto;

    private DrawerLayout mDrawerLayout;
    private ListView mList;
    private ActionBarDrawerToggle mToggle;
    private NavigationLiveoListener mListener;
    private ArrayAdapter<String> mAdapter;
    private SparseIntArray mCounters;
    private int mCurrentPosition;
    private int mDefaultPosition = -1;

    public abstract void onUserInformation();

    public abstract void onInt(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_liveo);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mList = (ListView) findViewById(R.id.navigationList);
        mUserName = (TextView) findViewById(R.id.userName);
        mUserPhoto = (ImageView) findViewById(R.id.userPhoto);

        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
                mDrawerLayout.closeDrawer(GravityCompat.START, false);
            }
        });

        onUserInformation();
        onInt(savedInstanceState);
        if (mDefaultPosition >= 0) {
            selectItem(mDefaultPosition);
        }
    }

    private void selectItem(int position) {
        mCurrentPosition = position;
        mList.setItemChecked(position, true);
        mListener.onItemClickNavigation(position, R.id.container);
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mListener.onPrepareOptionsMenuNavigation(menu, mCurrentPosition, mDrawerLayout.isDrawerOpen(GravityCompat.START));
        return super.onPrepareOptionsMenu(menu);
    }

    /** Fills the drawer with the titles; icons and headers are not shown by this stand-in. */
    public void setNavigationAdapter(List<String> names, List<Integer> icons, List<Integer> headers, SparseIntArray counters) {
        mCounters = counters;
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, android.R.id.text1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                int counter = mCounters.get(position);
                row.setText(counter > 0 ? getItem(position) + "   " + counter : getItem(position));
                return row;
            }
        };
        mList.setAdapter(mAdapter);
    }

    public void setNavigationListener(NavigationLiveoListener listener) {
        mListener = listener;
    }

    /** The entry opened once the screen is built. */
    public void setDefaultStartPositionNavigation(int position) {
        mDefaultPosition = position;
    }

    public void setNewCounterValue(int position, int value) {
        mCounters.put(position, value);
        mAdapter.notifyDataSetChanged();
    }
}
