/*
 * Hosts four tab fragments in one frame layout and switches between them from a bottom navigation
 * bar. onCreate resolves each tab through tab(), which reuses a fragment the manager already holds
 * under the same tag. It then installs a listener that, for each selection, hides every tab, adds
 * the chosen one on first use, shows it and commits, all in one transaction. The four fragment
 * fields are shared by onCreate, the listener and hideAllFragment, so they must be set before any
 * item is selected.
 */
package com.example.moniapplication;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainFragmentActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigationView;
    private FragmentManager fragmentManager;
    /**
     * Each tab is added under a fixed tag ("home", "config", "my", "map"), and tab() looks it up
     * by that same tag, so the tags in onCreate and in the listener must match.
     */
    private Fragment homeFragment,configFragment,myFragment,mapFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        bottomNavigationView=findViewById(R.id.bottomNavigation);
        fragmentManager= getSupportFragmentManager();
        // Each tab fragment is created once and then only hidden or shown, so its view and state
        // persist across tab switches; after a restart the tabs that the fragment manager restored
        // are used.
        homeFragment=tab("home",new HomeFragment());
        configFragment=tab("config",new ConfigFragment());
        myFragment=tab("my",new MyFragment());
        mapFragment=tab("map",new MapFragment());
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding all four and then showing one in the same transaction leaves only the
                // selected tab visible once it commits.
                hideAllFragment(fragmentTransaction);
                switch (item.getItemId()){
                    case R.id.mConfig:
                        // The isAdded check adds a fragment only on its first selection, because
                        // the fragment manager rejects adding one that is already added.
                        if (configFragment.isAdded()){
                            fragmentTransaction.show(configFragment);
                        }else {
                            fragmentTransaction.add(R.id.frameLayout,configFragment,"config");
                            fragmentTransaction.show(configFragment);
                        }
                        break;
                    case R.id.mHome:
                        if (homeFragment.isAdded()){
                            fragmentTransaction.show(homeFragment);
                        }else {
                            fragmentTransaction.add(R.id.frameLayout,homeFragment,"home");
                            fragmentTransaction.show(homeFragment);
                        }
                        break;
                    case R.id.mMy:
                        if (myFragment.isAdded()){
                            fragmentTransaction.show(myFragment);
                        }else {
                            fragmentTransaction.add(R.id.frameLayout,myFragment,"my");
                            fragmentTransaction.show(myFragment);
                        }
                        break;
                    case R.id.mMap:
                        if (mapFragment.isAdded()){
                            fragmentTransaction.show(mapFragment);
                        }else {
                            fragmentTransaction.add(R.id.frameLayout,mapFragment,"map");
                            fragmentTransaction.show(mapFragment);
                        }
                        break;

                    default:break;
                }
                // This commits the switch even if the activity state has already been saved; a
                // switch made then may not be kept on restore.
                fragmentTransaction.commitAllowingStateLoss();
                // Returning true marks the tapped item as selected in the bar.
                return true;
            }
        });
        // Selecting the item fires the listener above, so this is what adds and shows the home tab
        // on launch; it must stay after the listener is set. After a restart the restored tab and
        // its selected item stay.
        if (savedInstanceState == null) bottomNavigationView.setSelectedItemId(R.id.mHome);
    }

    /**
     * For example, after rotation findFragmentByTag("map") returns the restored map tab, and the
     * new MapFragment passed in goes unused.
     */
    private Fragment tab(String tag, Fragment fragment) {
        Fragment restored = fragmentManager.findFragmentByTag(tag);
        return restored != null ? restored : fragment;
    }

    private void hideAllFragment(FragmentTransaction fragmentTransaction){
        fragmentTransaction.hide(homeFragment);
        fragmentTransaction.hide(configFragment);
        fragmentTransaction.hide(myFragment);
        fragmentTransaction.hide(mapFragment);
    }
}
