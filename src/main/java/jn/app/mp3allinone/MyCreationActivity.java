/*
 * Shows the user's saved output files in eight swipeable tabs, with optional ads around them.
 * onCreate shows the second interstitial if it is ready, places a banner when a network is
 * available and sets up the toolbar. It then builds the pager, first asking for storage
 * permissions on devices that need runtime permissions. TabPagerAdapter creates one fragment per
 * tab and gives each a reference back to this activity through public fields, while the lifecycle
 * methods pass resume, pause and destroy on to the banner.
 */
package jn.app.mp3allinone;

import android.Manifest.permission;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import jn.app.mp3allinone.fragments.AlbumListFragment2;
import jn.app.mp3allinone.fragments.ArtistListFragment2;
import jn.app.mp3allinone.fragments.CreationHistoryFragment;
import jn.app.mp3allinone.fragments.CreationListFragment;
import jn.app.mp3allinone.fragments.CreationPlaylistFragment;
import jn.app.mp3allinone.fragments.CreationSongsFragment;
import jn.app.mp3allinone.fragments.MyCreationAlbumsFragment;
import jn.app.mp3allinone.fragments.MyCreationSongsFragment;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;

public class MyCreationActivity extends BaseActivity {
	
    private TabPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private PagerTabStrip tabStrip;
	/**
	 * These fragment fields are filled by TabPagerAdapter.getItem when each tab's fragment is
	 * created, and stay null until then.
	 */
	public CreationListFragment recordFragment;
	public CreationHistoryFragment mergeFragment;
	public MyCreationSongsFragment mixFragment;
	public ArtistListFragment2 trimFragment;
	public CreationPlaylistFragment extractFragment;
	public CreationSongsFragment convertFragment;
	public MyCreationAlbumsFragment omitFragment;
	private Toolbar toolbar;

	public AlbumListFragment2 splitFragment;
	
	private AdView adView;
    private LinearLayout firstAdLayout;
    private LinearLayout secondAdLayout;

@Override
	    public void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);
	        
	        // Called before the layout is set. If secondFullScreenAd was never loaded or is not
	        // ready, nothing happens.
	        MyApplication.showSecondFullScreenAd();
	        
	        setContentView(R.layout.activity_generated_file);
	        
			
	        firstAdLayout = (LinearLayout)findViewById(R.id.SavedFileFirstAdLayout);	
	        secondAdLayout = (LinearLayout)findViewById(R.id.SavedFileSecondAdLayout);
	        
	        // Without a network adView stays null, which the lifecycle methods check for.
	        if (MyApplication.isNetworkAvailable(MyCreationActivity.this)) {
		        adView = MyApplication.createBannerAd(MyCreationActivity.this);
		        // randomPercent gives 1 to 100, half of them even, so the banner goes into either
		        // layout with equal chance: 42 puts it in the second layout and 17 in the first.
		        int randomValue = MyApplication.randomPercent();
				if (randomValue % 2 ==  0) {
					secondAdLayout.addView(adView);
					
				} else {
					firstAdLayout.addView(adView);
				}
		       
	        }
	       
		        
	        toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setTitle(getResources().getString(R.string.savefile));
				setSupportActionBar(toolbar);
				toolbar.setNavigationIcon(R.drawable.ic_backdefault);
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
	      // When permissions are missing, the pager is still built right after the request is
	      // sent. A denial then finishes the activity through permissionCallback.
	      if (DeviceUtils.needsRuntimePermissions()) { 
				
				if (PermissionUtils.hasPermission(permission.READ_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(permission.WRITE_EXTERNAL_STORAGE)) {
					setupViewPager();
				}
				else{
					PermissionUtils.requestPermissions(MyCreationActivity.this,
							new String[] {permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE},
							permissionCallback);
					setupViewPager();
				}
			}	else {
				setupViewPager();

			}
			    }
			    /**
			     * Receives the outcome of the storage request that was registered with
			     * PermissionUtils together with this callback.
			     */
			    private final PermissionCallback permissionCallback = new PermissionCallback() {
					
					@Override
					public void onPermissionDenied() {
						finish();
						
					}
					
					@Override
					public void onPermissionGranted() {
						setupViewPager();

					}
				};
				
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions,
						int[] grantResults) {
					// Forwards only the request code and grant results; the permission names are
					// not passed on.
					PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
				}
			    
	    private void setupViewPager() {
			
			viewPager = (ViewPager) findViewById(R.id.MusicViewPager);
			tabStrip=(PagerTabStrip)findViewById(R.id.strip);
			// Applies the asset font to whatever TextView children the strip holds at this moment,
			// before the adapter is attached.
			Typeface tf=Typeface.createFromAsset(getAssets(), "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
			for(int i=0;i<tabStrip.getChildCount();i++){
			View nextChild = tabStrip.getChildAt(i);
			if(nextChild instanceof TextView){
			TextView textViewToConvert = (TextView) nextChild;
			textViewToConvert.setTypeface(tf); 
			}
			}
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);		
			// A limit of 7 with eight pages keeps every tab's fragment alive once it is created,
			// so switching tabs does not rebuild them.
			viewPager.setOffscreenPageLimit(7);

			new LoadSongsTask().execute();
					
		}
		/**
		 * 
		 * This class is a pageAdapter for viewPager
		 *
		 */
		public final class TabPagerAdapter extends FragmentPagerAdapter {
			
			/**
			 * Titles are read from resources when the adapter is built. Their count of eight sets
			 * getCount and the range of positions getItem handles.
			 */
			private String titles[] = new String[] { getResources().getString(R.string.trimed_song), getResources().getString(R.string.mixed_song), getResources().getString(R.string.merge_song), getResources().getString(R.string.record_song), getResources().getString(R.string.extracted_song), getResources().getString(R.string.converted_song), getResources().getString(R.string.omitted_song), getResources().getString(R.string.splitted_song)
		    };

			public TabPagerAdapter(FragmentManager fm) {
				super(fm);
			}

			@Override
	        public int getCount() {
	            return titles.length;
	        }
		    
		    @Override
		    public Fragment getItem(int position) {

		    	// Each position builds a new fragment, stores it in the matching public field and
		    	// gives it this activity. FragmentPagerAdapter calls getItem only when the
		    	// FragmentManager holds no fragment for that position, so fragments the system
		    	// restores are not assigned to these fields.
		    	switch (position) {	    		
		    	case 0:
		    	
		    		trimFragment = new ArtistListFragment2 ();
		    		trimFragment.activity = MyCreationActivity.this;
		    		return trimFragment;
		    		
		    	case 1:
		    		
		    		mixFragment = new MyCreationSongsFragment ();
		    		mixFragment.creationActivity = MyCreationActivity.this;
		    		return mixFragment;
		    		
		    	case 2:				
		    		
		    		mergeFragment = new CreationHistoryFragment ();
		    		mergeFragment.activity = MyCreationActivity.this;
		    		return mergeFragment;
		    		
		    	case 3:

		    		recordFragment = new CreationListFragment ();
		    		recordFragment.activity = MyCreationActivity.this;
		    		return recordFragment;
		    		
		    	case 4:
		    	
		    		extractFragment = new CreationPlaylistFragment ();
		    		extractFragment.activity = MyCreationActivity.this;
		    		return extractFragment;
		    		
		    	case 5:
		    	
		    		convertFragment = new CreationSongsFragment ();
		    		convertFragment.activity = MyCreationActivity.this;

		    		return convertFragment;
		    		
		    	case 6:
		    	
		    		omitFragment = new MyCreationAlbumsFragment ();
		    		omitFragment.creationActivity = MyCreationActivity.this;

		    		return omitFragment;
		    		
		    	case 7:

		    		splitFragment = new AlbumListFragment2 ();
		    		splitFragment.activity = MyCreationActivity.this;

		    		return splitFragment;
		    		
		    	}
				// Reached only for a position outside 0 to 7, which getCount never allows.
				return null;		    
			}
		    
			@Override
	        public CharSequence getPageTitle(int position) {
	            return titles[position];
	        }
	    }
    
		@Override
		public void onResume() {
			super.onResume();
			// The banner exists only if a network was available in onCreate. It is resumed and
			// paused with the activity and destroyed with it.
			if (adView != null) {
				adView.resume();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (adView != null) {
				adView.pause();
			}
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (adView != null) {
				adView.destroy();
			}
		}
}
