/*
 * Activity whose onCreate creates a SeuWebView for a local asset page, installs
 * LoginRedirectHandler on the HTTP client behind SeuHttpClient, and prepares a button that posts
 * to a fixed URL. It then prints the app's signing-certificate details and a permission check to
 * standard output, and finally shows an ItemDialogMixLayout as its content. getSignature walks the
 * package's signatures and parses each one as an X.509 certificate, logging MD5 and SHA-1
 * fingerprints from getMD5ThumbPrint and getSHA1ThumbPrint; both of these format their digests
 * with hexify. startSecurity opens a vendor auto-start settings screen, with a fallback screen.
 * main is a standalone entry point that prints a small JSONObject.
 */
package com.minonix.iportal;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.BrItem;
import com.minonix.iportal.db.msg.content.mix.IconItem;
import com.minonix.iportal.db.msg.content.mix.ImageItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.login.LoginRedirectHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.xml.Dom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

	SeuWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new SeuWebView(this);
		webView.setCurWindowId("w654");
		
		Intent i = new Intent();
		i.putExtra("token", "");
		i.putExtra("appName", "");
		i.putExtra("appBundleId", "");
		i.putExtra("timestamp", "");
		ComponentName comp = new ComponentName("cn.edu.seu.iportal", "com.minonix.iportal.api.LoginActivity");
		i.setComponent(comp);
		
		// Stores an empty JSON object under login_user before the asset page is loaded.
		PreferenceUtil.getInstance(this).savePersistSys("login_user", "{}");
		// The address is built from "w" and "11", and its string form is passed along with the
		// asset URL.
		JSAddress address = new JSAddress("w", String.valueOf(11));
		webView.loadUrl("file:///android_asset/www/ddd.html", address.toString());
		
		Button button = new Button(this);
		// The cast requires the underlying client to be a DefaultHttpClient; any other type throws
		// ClassCastException here.
		DefaultHttpClient client = (DefaultHttpClient)SeuHttpClient.getClient().getHttpClient();
		
		// The handler is set on the client object itself, so any later request that goes through
		// this same client object follows it, not only the button's post.
		client.setRedirectHandler(new LoginRedirectHandler(true));
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Posts with empty RequestParams. Both callbacks only write to the log.
				SeuHttpClient.getClient().post("http://203.0.113.10:8080/TestServ/redirect/index.jsp", new RequestParams(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// A null body is logged as "null"; otherwise the bytes are decoded as
							// UTF-8. UTF-8 is always supported, so the catch is only there to
							// satisfy the checked exception.
							Log.i("onSuccess", responseBody==null?"null":new String(responseBody, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						Log.i("onSuccess", "queryIndexApps111111");
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						Log.i("onFailure", "queryIndexApps");
					}
				});
			}
		});
		
		Handler hand = new Handler();
		hand.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				String path = SeuMobileUtil.getSDPath() + "/Downloads/SampleImage.jpg";
		        File file = new File(path);
		        Uri uri = Uri.parse(file.toURI().toString());
		        intent.setData(uri);
		        intent.setDataAndType(uri, "*/*");
			}
		}, 3 * 1000);
		
		Intent j = new Intent();
		ComponentName sjs = new ComponentName("com.minonix.list", "com.minonix.samp.ThreadTestActivity");
		j.setComponent(sjs);
		 
		// getSignature returns null when the package name is empty or a lookup or parse fails, and
		// println then prints "null".
		System.out.println(getSignature());
		
		PackageManager pm = getPackageManager();
		boolean permission = false;
		// Checks the permission against this app's own package; the result is only printed.
		if(PackageManager.PERMISSION_GRANTED == pm.checkPermission( 
		        "android.permission.RECEIVE_BOOT_COMPLETED",  getPackageName())){ 
		    //判断是否有 android.permission.RECEIVE_BOOT_COMPLETED 权限，有则为true，否则为false 
		    permission = true; 
		}else{ 
		    permission = false;
		}
		System.out.println("permission:"+permission);
		
		ItemDialogMixLayout fulltextView = new ItemDialogMixLayout(this);
		// 0xFFFFFFFF is ARGB with full alpha, which gives opaque white.
		fulltextView.setBackgroundColor(0xFFFFFFFF);
		
		// Items are laid out in insertion order: two texts, a link, a 50x50 icon, text, a line
		// break, text, a 200x200 image, then text.
		List<Item> items = new ArrayList<Item>();
		TextItem ss = new TextItem();
        ss.setSize(60);
        ss.setColor("#121212");
        ss.setText("中国12345");
        items.add(ss);
		
        TextItem ss2 = new TextItem();
        ss2.setSize(30);
        ss2.setColor("#001212");
        ss2.setText("中国12345中国12345中国12345");
        items.add(ss2);
        
        LinkItem link = new LinkItem();
        link.setText("12325link");
        link.setSize(30);
        items.add(link);
        
		// The same launcher bitmap backs both the 50x50 IconItem and the 200x200 ImageItem.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        IconItem img = new IconItem();
        img.setBitmap(bm);
        img.setHeight(50);
        img.setWidth(50);
        items.add(img);
        
        TextItem ss3 = new TextItem();
        ss3.setSize(40);
        ss3.setColor("#120012");
        ss3.setText("中国12345中国12345中国12345中国12345中国12345中国12345中国12345");
        items.add(ss3);
        
        BrItem br = new BrItem();
        items.add(br);
        
        TextItem ss4 = new TextItem();
        ss4.setSize(20);
        ss4.setColor("#121200");
        ss4.setText("中国12345中国12345中国12345中国12345中国12345");
        items.add(ss4);
        
        ImageItem img2 = new ImageItem();
        img2.setBitmap(bm);
        img2.setHeight(200);
        img2.setWidth(200);
        items.add(img2);
		
        TextItem ss5 = new TextItem();
        ss5.setSize(25);
        ss5.setColor("#12F112");
        ss5.setText("中国12345中国12345中国12345中国12345中国12345"+
        "中国12345中国12345中国12345中国12345中国1234512345中国12345中国12345中");
		items.add(ss5);
		Dom parser = new Dom();
		ChatMix mixText = new ChatMix();
		mixText.setItems(items);
		mixText = parser.domParser(null);
		fulltextView.setMixText(mixText);
		
		// The mix layout becomes the activity's whole content view.
		setContentView(fulltextView);
	}

	/**
	 * Tries the vendor auto-start management screen, passing this package name as extra_pkgname.
	 * If that activity does not exist, it falls back to a launcher-category intent aimed at a
	 * different security package. FLAG_ACTIVITY_NEW_TASK is required because the first start goes
	 * through the application context, not an Activity.
	 */
	private void startSecurity() {
		try {
			Intent intent = new Intent("miui.intent.action.OP_AUTO_START");
			intent.setClassName("com.miui.securitycenter",
					"com.miui.permcenter.autostart.AutoStartManagementActivity");
			intent.putExtra("extra_pkgname", this.getApplicationContext()
					.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getApplicationContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// 若没有该activity则跳转LBE的自启动管理列表
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName comp = new ComponentName("com.lbe.security.miui",
					"com.lbe.security.ui.AutoStartAppList");
			intent.setComponent(comp);

			// The app's own launch intent is fetched only so that it can be logged.
			Intent intent2 = getPackageManager()
					.getLaunchIntentForPackage(getPackageName());
			Log.e("intent", intent2.getClass().getName());
			Log.e("intent", intent2.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setPackage("com.lbe.security.miui");
			Log.e("intent", intent.toString());
			Log.e("intent", intent.getClass().getName());

			startActivity(intent);
		}
	}

	/**
	 * Returns the concatenation of signature.toCharsString() for every signature of this package;
	 * with a single signer that is just its hex string. Certificate fields and fingerprints are
	 * printed as a side effect. An empty package name shows a toast and returns null.
	 */
	public String getSignature() {
		StringBuilder builder = new StringBuilder();
		String pkgname = this.getPackageName();
		boolean isSam = TextUtils.isEmpty(pkgname);
		if (isSam) {
			Toast.makeText(this, "应用程序的包名不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// 通过包管理器，检索相应包名的程序签名信息
				PackageInfo pis = getPackageManager().getPackageInfo(pkgname,
						PackageManager.GET_SIGNATURES);
				Signature[] signatures = pis.signatures;
				
				// 证书工厂解析签名文件，得到X.509证书信息
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X.509");
				// Several signatures are appended back to back with no separator.
				for (Signature signature : signatures) {
					// 获取证书内容 得到 证书流实例
					ByteArrayInputStream bais = new ByteArrayInputStream(
							signature.toByteArray());
					// The generic Certificate returned by the factory is cast so that the X.509
					// fields can be read.
					X509Certificate cert = (X509Certificate) certFactory
							.generateCertificate(bais);// 通过证书工厂解析签名字节流信息，查看证书信息
					Principal subjectDN = cert.getIssuerX500Principal();
					PublicKey publicKey = cert.getPublicKey();
					System.out.println("publicKey:"+publicKey);
					 
					BigInteger serialNumber = cert.getSerialNumber();
					System.out.println("serialNumber:"+serialNumber);
					
					Principal subjectDN2 = cert.getSubjectDN();
					System.out.println("subjectDN:"+subjectDN2);
					
					String sigAlgName = cert.getSigAlgName();
					String sigAlgOID = cert.getSigAlgOID();
					System.out.println("SigAlgName:"+sigAlgName);
					System.out.println("SigAlgOID:"+sigAlgOID);
					
					// getEncoded yields the certificate's DER bytes, and both digests are taken
					// over those same bytes. MD5 gives 16 bytes, which is 32 hex chars; SHA-1
					// gives 20 bytes, which is 40 hex chars.
					String MD5 = getMD5ThumbPrint(cert.getEncoded());
					String SHA1 = getSHA1ThumbPrint(cert.getEncoded());
					System.out.println("MD5:"+MD5);
					System.out.println("SHA1:"+SHA1);
					
					List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
					
					// getExtendedKeyUsage returns null when the certificate has no such extension,
					// so the loop is skipped.
					if(extendedKeyUsage!=null){
						for (String string : extendedKeyUsage) {
							// getExtensionValue returns a byte array, which is printed through its
							// default toString.
							System.out.println(string+":"+cert.getExtensionValue(string));
						}
					}
					builder.append(signature.toCharsString());
				}
				// Returns from inside the try. A CertificateEncodingException from getEncoded is a
				// CertificateException and falls into that catch, which leads to null.
				return builder.toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 将证书的md5信息取出
	 * @param encoded
	 */
	public static String getMD5ThumbPrint(byte[] encoded)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		// A digest over the whole encoded certificate.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(encoded);
		byte[] array = md.digest();
		return hexify(array);
	}

	/*
	 * 获得该证书的SHA1值并将其转化为 String 返回
	 */
	public static String getSHA1ThumbPrint(byte[] byts)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		// 获得SHA指纹的算法
		final MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] array = null;
		// 用证书编码初始化摘要算法
		digest.update(byts);
		// 开始摘要处理
		array = digest.digest();
		// 调用函数，将处理后的结果，按照字符串方式返回
		return hexify(array);
	}

	/*
	 * 该函数将摘要的结果（字节流）转化为字符串
	 * 每一个字节的摘要结果都转化为两个十六进制的字符，当为7时转为07
	 */
	public static String hexify(byte[] bytes) {

		// Lowercase digits, indexed by nibble value 0–15.
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		// Capacity is exactly two characters per byte, and an empty array gives "".
		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {

			// Masking with 0xf0 before the shift keeps the index in 0–15 for negative bytes. For
			// example, byte -1 (0xFF) gives (0xF0 >> 4) = 15, 'f', whereas -1 >> 4 alone stays -1
			// and would be out of bounds.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);

			// The low nibble comes second, so 0x07 becomes "07" and 0xAB becomes "ab".
			buf.append(hexDigits[bytes[i] & 0x0f]);

		}

		return buf.toString();

	}
	
	/**
	 * Builds {"abc":"hllo"} and prints it; put declares the checked JSONException, so it must be
	 * caught.
	 */
	public static void main(String[] args) {
		JSONObject json = new JSONObject();
		try {
			json.put("abc", "hllo");
			System.out.println(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
