/*
 * Shows a change log screen from two hard-coded lists of release notes, one for the latest and one
 * for the previous version. onCreate fills the lists, then populateLogItems inflates one row per
 * entry into the matching container, keeping list order. Two buttons open an email chooser with a
 * prefilled subject, one for suggestions and one for reports, and the menu image closes the
 * screen. A banner ad is added only when the network is available at creation, and the lifecycle
 * hooks forward resume, pause and destroy to it only if it exists.
 */
package jn.app.mp3allinone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import jn.app.mp3allinone.utils.FontUtils;

public class Change_Log_Activity extends AppCompatActivity{
	
	private TextView appTitleText, currentVersionText, suggestButton, reportButton,
	versionName1Text, versionName2Text;
	
	private ImageView menuImage;
	
	private LayoutInflater inflater;

	private LinearLayout latestVersionLogLayout, previousVersionLogLayout, bannerAdLayout;

	/**
	 * Plain text entries, one per row; both lists are filled in onCreate before populateLogItems
	 * reads them.
	 */
	private ArrayList<String> latestChanges, previousChanges;
	
	private AdView adView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_log);
		
		// populateLogItems uses this inflater, so it has to be set before the two populateLogItems
		// calls below.
		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		latestVersionLogLayout = (LinearLayout) this.findViewById(R.id.LatestVersionLogLayout);
		previousVersionLogLayout = (LinearLayout) this.findViewById(R.id.PreviousVersionLogLayout);
		latestChanges = new ArrayList<String>();
		previousChanges = new ArrayList<String>();
		
		latestChanges.add("Added Audio Splitter");
		latestChanges.add("Added Audio Omitter");
		latestChanges.add("Added Sleep Timer Feature");
		latestChanges.add("Resolve Playlist issue & Make More User friendly");
		latestChanges.add("Added Contributor ");
		latestChanges.add("Make Effective Equalizer & Bass");
		latestChanges.add("Improved All features");

		previousChanges.add("Improved Performance");
		previousChanges.add("Fixed minor issues");
		previousChanges.add("Support Latest API");
		
		appTitleText = (TextView) this.findViewById(R.id.mp3);
		currentVersionText = (TextView) this.findViewById(R.id.current_version);
		suggestButton = (TextView) this.findViewById(R.id.suggest);
		reportButton = (TextView) this.findViewById(R.id.report);
		menuImage = (ImageView) this.findViewById(R.id.menuImageview);
		
		versionName1Text = (TextView) this.findViewById(R.id.version_name_1);
		versionName2Text = (TextView) this.findViewById(R.id.version_name_2);

		bannerAdLayout = (LinearLayout) this.findViewById(R.id.BannerAdFirstAdLayout);
		
		// Without a connection adView stays null, which the onResume, onPause and onDestroy checks
		// rely on.
		if (MyApplication.isNetworkAvailable(Change_Log_Activity.this)) {
			adView = MyApplication.createBannerAd(Change_Log_Activity.this);
			bannerAdLayout.addView(adView);
		}
		
		FontUtils.setFont(appTitleText, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(currentVersionText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(suggestButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(reportButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(versionName1Text, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(versionName2Text, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		
		menuImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Change_Log_Activity.this.finish();
			}
		});
		
		populateLogItems(latestChanges, latestVersionLogLayout);
		populateLogItems(previousChanges, previousVersionLogLayout);
		
		suggestButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// ACTION_SENDTO with a mailto URI limits the handlers to email apps, and
				// createChooser shows the picker every time instead of using a saved default.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts(
						"mailto","feedback@mail.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MP3-All in one Suggestions");
				Change_Log_Activity.this.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
			}
		});
		
		reportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts(
								"mailto","feedback@mail.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MP3-All in one Report");
				Change_Log_Activity.this.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
			}
		});
	}
	
	/**
	 * Inflating with the container as parent but attachToRoot false gives the row the container's
	 * layout params, and addView then appends it, so rows appear in list order. An empty list adds
	 * no rows. Calling this again on the same layout appends duplicates rather than replacing
	 * earlier rows.
	 */
	private void populateLogItems(final ArrayList<String> data, final LinearLayout layout) {

        for(int i = 0; i < data.size(); i++) {

            View row = inflater.inflate(R.layout.change_log_list_item, layout, false);
            final TextView changeTextView = (TextView)row.findViewById(R.id.Change_log_TextView);
            
            FontUtils.setFont(changeTextView, "Helvetica Neue LT Com 35 Thin.ttf");
            
            changeTextView.setText(data.get(i).toString());
            
            layout.addView(row);
        }
    }
	
	@Override
	public void onResume() {
		
		super.onResume();

		// Forwarded only when a banner was created in onCreate.
		if(adView != null) {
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
