package app.ui.dynamic;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lifecycle.ActivityRegistry;

/**
 * onCreate runs once per instance, so a re-created activity registers again as a new object.
 */
public class HostActivity extends AppCompatActivity {
	private AppCompatActivity host = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// hand the activity over before the base class is created
		ActivityRegistry.Companion.getInstance().register(this);
		super.onCreate(savedInstanceState);
	}
}
