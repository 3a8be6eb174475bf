/*
 * Handles a deep-link URI taken from the intent data, or from a "uri" extra when there is no data,
 * URL-decodes it once and acts on its host. "movepage" opens the main screen on the given page,
 * "download" stores the image parameter as the member card, posts a registration request and opens
 * the card page, and "showurl" opens the url parameter in an external viewer. The activity
 * finishes after handling the link, whatever the host.
 */
package jp.garlaria.activityes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.garlaria.models.CommonColaboEntity;
import jp.garlaria.network.ApiClient;
import jp.garlaria.utils.SharedPreferencesUtils;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

public class SchemeActivity extends AppCompatActivity {

	CompositeDisposable compositeDisposable = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri == null) {
			uri = Uri.parse(intent.getStringExtra("uri"));
		}
		Uri decodedUri;
		try {
			decodedUri = Uri.parse(URLDecoder.decode(uri.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 is a standard charset, so this fallback to the raw URI is not expected in
			// practice.
			decodedUri = uri;
		}
		startApp(decodedUri, uri);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		compositeDisposable.clear();
	}
	private void startApp(Uri uri, Uri originalUri) {
		String host = uri.getHost();
		// The host checks are independent ifs and StringUtils.equals accepts null, so a URI with
		// no host or an unknown host starts nothing and only finishes.
		if (StringUtils.equals(host, "movepage")) {
			final String page = uri.getQueryParameter("page");
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra("page", page);
			// CLEAR_TOP brings an existing MainActivity forward and removes the activities above
			// it instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (StringUtils.equals(host, "download")) {
			final String image = uri.getQueryParameter("img");
			SharedPreferencesUtils.saveMemberCard(getApplicationContext(), image);
			// The activity finishes at once, so the registration is not tied to its disposables,
			// which onDestroy clears.
			requestRegistUseColabo(uri.getQueryParameter("item_id"), getApplicationContext(), new CompositeDisposable());
			final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra("page", "card");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (StringUtils.equals(host, "showurl")) {
			// The "url" parameter is read from the undecoded URI
			final String url = originalUri.getQueryParameter("url");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
		// Reached for every host, so this activity never stays on the back stack.
		finish();
	}

	/**
	 * Sends the stored user ID and the item ID; the response is only logged and errors are
	 * ignored.
	 */
	private void requestRegistUseColabo(String itemId, Context context, CompositeDisposable compositeDisposable) {
		final String jiqooID = SharedPreferencesUtils.loadJiqooID(context);
		HashMap<String, Object> params = new HashMap<>();
		params.put("user_id", jiqooID);
		params.put("item_id", itemId);
		ApiClient.jServer().requestRegistUseColabo(params)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Response<CommonColaboEntity>>() {
					@Override
					public void onSubscribe(Disposable d) {
						compositeDisposable.add(d);
					}

					@Override
					public void onNext(Response<CommonColaboEntity> entity) {
						CommonColaboEntity colaboEntity = entity.body();
						// Retrofit returns a null body for unsuccessful HTTP responses, which are
						// skipped here.
						if (colaboEntity == null) {
							return;
						}
						Log.d("", "colaboEntity colabo/use_regist.php" + colaboEntity.isResult() + colaboEntity.error_code);
						colaboEntity.isResult();
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onComplete() {
					}
				});
	}
}
