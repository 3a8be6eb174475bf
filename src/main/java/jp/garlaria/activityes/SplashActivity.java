package jp.garlaria.activityes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import jp.garlaria.R;

import org.apache.commons.lang3.StringUtils;

public class SplashActivity extends AppCompatActivity
{
	private static final int SPLASH_TIME = 2000;//SPLASH表示時間 ミリ秒
	private Handler hdl;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		//Handlerインスタンス生成
		hdl = new Handler();

		//Looper関連づいている スレッドに　処理を依頼する
		hdl.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				//スプラッシュ表示後に呼び出し
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				if (getIntent().getExtras() != null) {
					if (getIntent().hasExtra("url")) {
						Uri uri = Uri.parse(getIntent().getStringExtra("url"));
						String host = uri.getHost();
						if (StringUtils.equals(host, "movepage")) {
							intent.putExtra("page", uri.getQueryParameter("page"));
						}
						if (StringUtils.equals(host, "showurl")) {
							intent.putExtra("browser", uri.getQueryParameter("url"));
						}
					}
				}
				startActivity(intent);
				SplashActivity.this.finish();//SplashActivityの完全終了
			}
		}, SPLASH_TIME);//SPLASH_TIME後に上記処理を実施
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A splash destroyed early (e.g. recreated on rotation) opens no main screen of its own.
		hdl.removeCallbacksAndMessages(null);
	}

	/**
	 * Called when the hardware Back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK: //Back keyが押された場合 アプリなを終了させない
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
