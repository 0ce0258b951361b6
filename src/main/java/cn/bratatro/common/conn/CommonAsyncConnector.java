/*
 * Runs one parameterised POST request off the UI thread and hands the parsed JSON map to a render
 * listener. doInBackground either sends the request live as a multipart form or, when offline,
 * reads the last stored response from a ConnectorDatabank. Successful live responses are saved
 * under the same flattened request key, so a later offline call for an equal request returns that
 * response. Before either path, encodeRequestParams percent-encodes values and authRequestParams
 * adds cache_key and sign, both changing the CommonRequest in place. Static name lists decide
 * which parameters are uploaded as files, hashed as secrets, left out of the signature, or left
 * out of cache keys.
 */
package cn.bratatro.common.conn;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.bratatro.common.util.SignUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * The single CommonRequest passed to execute is the input, and the result is the parsed response
 * map, or null when nothing could be sent or read.
 */
public class CommonAsyncConnector extends AsyncTask<CommonRequest, Integer, Map<String, Object>> {

	private final static boolean IS_HTTP_CLIENT_SUPPORTED = true;

	private final static boolean IS_LOCAL_DATABANK_SUPPORTED = true;
	private final static boolean IS_AUTH_MODE = true;
	private final static boolean IS_DEBUG_PRINTING = false;

	private final static boolean isDummyAvailable = false;

	private final static String REQUEST_METHOD = "POST";
	private final static String CHARSET_UTF8 = "UTF-8";
	private final static String REQUEST_URL_DUMMAY_BASE_STRING = "http://" + MyApplication.class.getPackage() + "/dummy";
	private final static String DEFAULT_SIGN_ALGORITHM = "SHA1";

	private final static String PARAM_NAME_REQUESTER_TYPE = "requesterType";
	private final static String PARAM_NAME_REQUESTER_TELEPHONE = "requesterTelephone";
	private final static String PARAM_NAME_SIGN = "sign";

	private final static String EQUAL_SPLITTING_APPENDER = "=";
	private final static String SLASH_SPLITTING_APPENDER = "/";
	private final static String QUESTION_SPLITTING_APPENDER = "?";
	private final static String UNDERSCORE_SPLITTING_APPENDER = "_";
	private final static String AND_SPLITTING_APPENDER = "&";
	private final static String NULL_STR = "null";

	private static final String QUESTION_MARK_SPLITTER = "\\?";
	private static final String PARAMS_SPLITTER = "\\?|\\&|=";

	private final static int READ_TIMEOUT_MILLIS = 30000;
	private final static int CONNECTION_TIMEOUT_MILLIS = 15000;

	/**
	 * Values of these parameters are hashed with SignUtil before they become part of a local
	 * storage key, so the raw value is not kept in that key.
	 */
	private static List<String> secretParamNameList = new ArrayList<String>();
	/**
	 * Values of these parameters are local file paths; they skip percent-encoding, are sent as
	 * file parts, and never enter the signature or the storage key.
	 */
	private static List<String> fileTypeParamNameList = null;
	/**
	 * The sign parameter is excluded so that a value already present is not fed into its own
	 * signature.
	 */
	private static List<String> noSignedParamNameList = null;
	/**
	 * These names change between otherwise equal requests, so they are kept out of both the
	 * cache_key hash and the storage key. Without this, each timestamp would produce a new key.
	 */
	private static List<String> noCachedParamNameList = null;
	/**
	 * This list is the union of the file names and the non-cached names, and it is built only
	 * after both source lists are filled.
	 */
	private static List<String> noLocalDatabankKeyList = null;

	static {
		secretParamNameList.add("password");
		secretParamNameList.add("old_password");
		fileTypeParamNameList = new ArrayList<String>();
		fileTypeParamNameList.add("head_photo_file");
		fileTypeParamNameList.add("pic_file");
		fileTypeParamNameList.add("pic_file");
		fileTypeParamNameList.add("poster_file");
		fileTypeParamNameList.add("video_file");
		fileTypeParamNameList.add("app_file");
		fileTypeParamNameList.add("icon_file");
		fileTypeParamNameList.add("attach_file");

		/** >>> 无需签名的参数名 */
		noSignedParamNameList = new ArrayList<String>();
		noSignedParamNameList.add(PARAM_NAME_SIGN);
		if (null != fileTypeParamNameList) {
			noSignedParamNameList.addAll(fileTypeParamNameList);
		}

		/** >>> 无需缓存的参数名 */
		noCachedParamNameList = new ArrayList<String>();
		noCachedParamNameList.add(PARAM_NAME_SIGN);
		noCachedParamNameList.add("api_client_id");
		noCachedParamNameList.add("timestamp");
		noCachedParamNameList.add("cache_key");

		/** >>> 无需本地数据库保存的参数名 */
		noLocalDatabankKeyList = new ArrayList<String>();
		if (null != fileTypeParamNameList) {
			noLocalDatabankKeyList.addAll(fileTypeParamNameList);
		}
		if (null != noCachedParamNameList) {
			noLocalDatabankKeyList.addAll(noCachedParamNameList);
		}
	}

	/**
	 * When false, doInBackground always takes the offline read path, and onPostExecute does not
	 * show the network message for a null result.
	 */
	private boolean isOnlineAvailable = true;
	private Context context;
	private IConnectorToRenderListener toRenderListener;

	/**
	 * With a null context, doInBackground skips the connectivity check and goes straight to the
	 * network path.
	 */
	public CommonAsyncConnector(Context context) {
		this.context = context;
	}

	public CommonAsyncConnector(Context context, IConnectorToRenderListener toRenderListener) {
		this.context = context;
		this.toRenderListener = toRenderListener;
	}

	public void setOnlineAvailable(boolean isOnlineAvailable) {
		this.isOnlineAvailable = isOnlineAvailable;
	}

	public void setToRenderListener(IConnectorToRenderListener toRenderListener) {
		this.toRenderListener = toRenderListener;
	}

	/**
	 * Only params[0] is used. An IOException from either path is printed and turns into a null
	 * result, which onPostExecute then treats as a failure.
	 */
	@Override
	protected Map<String, Object> doInBackground(CommonRequest... params) {

		Log.i("JNSTesting", "doInBackground");

		Map<String, Object> jsonMap = null;

		try {

			if (null == context) {

				jsonMap = sendByNetwork(params[0]);
			} else {

				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

				MyApplication myApplication = MyApplication.getInstance(context);

				// A live send needs all three: online mode enabled, an active network, and that
				// network being connected. Anything else falls through to the stored response.
				if (isOnlineAvailable && null != networkInfo && networkInfo.isConnected()) {

					// The network-settings notice is re-armed before each live attempt, so a later
					// failure can show it again.
					myApplication.resetNetworkSettingsMessageEnabled();

					jsonMap = sendByNetwork(params[0]);

				} else {

					// 离线时从本地数据库读取缓存的响应
					if (IS_LOCAL_DATABANK_SUPPORTED) {

						CommonRequest commonRequest = params[0];
						if (commonRequest != null) {
							// The request is encoded and signed here too, even though nothing is
							// sent. This keeps the storage key built from the same encoded values
							// that the live path used when it saved the response.
							if (IS_AUTH_MODE) {
								commonRequest = encodeRequestParams(commonRequest);
								commonRequest = authRequestParams(commonRequest);
							}
							String requestApiName = commonRequest.getRequestApiName();
							SortedMap<String, Object> requestParamsSortedMap = commonRequest.getRequestParamsSortedMap();

							StringBuilder requestURLSB = new StringBuilder();
							requestURLSB.append(commonRequest.getRequestURLBaseString());
							requestURLSB.append(requestApiName);

							ConnectorDatabank connectorDatabank = new ConnectorDatabank(context);

							// The lookup key is the base URL followed by getRequestStr, which
							// matches the key that sendByNetworkWithHttpClient writes after a 200
							// response.
							String responseStr = connectorDatabank.getData(commonRequest.getRequestURLBaseString() + getRequestStr(commonRequest));
							connectorDatabank.closeDatabank();

							responseStr = parseAuthResponseStr(responseStr);

							CommonJSONParser commonJSONParser = new CommonJSONParser();

							jsonMap = commonJSONParser.parse(responseStr);
						}
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonMap;
	}

	private Map<String, Object> sendByNetwork(CommonRequest commonRequest) throws IOException {

		Log.i("JNSTesting", "run sendByNetwork()");

		return sendByNetworkWithHttpClient(commonRequest);
	}

	private Map<String, Object> sendByNetworkWithHttpURLConnection(CommonRequest commonRequest) throws IOException {

		Map<String, Object> jsonMap = null;

		if (null != commonRequest) {

			if (IS_AUTH_MODE) {
				commonRequest = encodeRequestParams(commonRequest);
				commonRequest = authRequestParams(commonRequest);
			}

			String requestApiName = commonRequest.getRequestApiName();

			SortedMap<String, Object> requestParamsSortedMap = commonRequest.getRequestParamsSortedMap();

			StringBuilder requestURLSB = new StringBuilder();
			requestURLSB.append(commonRequest.getRequestURLBaseString());
			requestURLSB.append(requestApiName);

			if (null != requestApiName) {

				InputStream in = null;
				try {

					String connUrl = commonRequest.getRequestURLBaseString() + requestApiName;
					URL url = new URL(connUrl.trim());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(READ_TIMEOUT_MILLIS);
					conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
					conn.setRequestMethod(REQUEST_METHOD);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.connect();

					// 请求参数构造过程

					StringBuilder paramsSB = new StringBuilder();

					if (null != requestParamsSortedMap) {

						for (Map.Entry<String, Object> entry : requestParamsSortedMap.entrySet()) {

							String paramKey = entry.getKey();
							Object paramValue = entry.getValue();
							if (paramValue != null) {

								if (paramValue instanceof List) {

									List<Object> paramValueObjectList = (List<Object>) paramValue;
									for (Object paramValueObject : paramValueObjectList) {
										if (paramsSB.length() != 0) {
											paramsSB.append(AND_SPLITTING_APPENDER);
										}
										paramsSB.append(paramKey);
										paramsSB.append(EQUAL_SPLITTING_APPENDER);
										paramsSB.append(encode(convert2String(paramValueObject)));
									}
								} else if (paramValue instanceof Object) {
									if (paramsSB.length() != 0) {
										paramsSB.append(AND_SPLITTING_APPENDER);
									}
									paramsSB.append(paramKey);
									paramsSB.append(EQUAL_SPLITTING_APPENDER);
									paramsSB.append(encode(convert2String(paramValue)));
								}
							}
						}
					}

					// 写入请求参数
					if (paramsSB.length() != 0) {
						DataOutputStream out = new DataOutputStream(conn.getOutputStream());
						out.write(paramsSB.toString().getBytes("utf-8"));
					}
					if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {

						in = conn.getInputStream();

						String responseStr = myRead(in);

						ConnectorDatabank connectorDatabank = new ConnectorDatabank(context);

						connectorDatabank.saveData(commonRequest.getRequestURLBaseString() + getRequestStr(commonRequest), responseStr);

						connectorDatabank.closeDatabank();

						responseStr = parseAuthResponseStr(responseStr);
						CommonJSONParser commonJSONParser = new CommonJSONParser();
						jsonMap = commonJSONParser.parse(responseStr);

					} else {

						throw new Exception();
					}
				} catch (Exception e) {

					if (IS_LOCAL_DATABANK_SUPPORTED) {

						ConnectorDatabank connectorDatabank = new ConnectorDatabank(context);

						String responseStr = connectorDatabank.getData(REQUEST_URL_DUMMAY_BASE_STRING + getRequestStr(commonRequest));

						connectorDatabank.closeDatabank();

						responseStr = parseAuthResponseStr(responseStr);

						CommonJSONParser commonJSONParser = new CommonJSONParser();

						jsonMap = commonJSONParser.parse(responseStr);
					}
				} finally {
					if (null != in) {
						in.close();
					}
				}
			}
		}

		return jsonMap;
	}

	/**
	 * Builds a multipart POST to base URL plus API name and returns the parsed body only on HTTP
	 * 200. Any other status returns null, and I/O errors propagate to doInBackground.
	 */
	private Map<String, Object> sendByNetworkWithHttpClient(CommonRequest commonRequest) throws IOException {

		Map<String, Object> jsonMap = null;

		if (null != commonRequest) {

			if (IS_AUTH_MODE) {
				commonRequest = encodeRequestParams(commonRequest);
				commonRequest = authRequestParams(commonRequest);
			}

			String requestApiName = commonRequest.getRequestApiName();

			SortedMap<String, Object> requestParamsSortedMap = commonRequest.getRequestParamsSortedMap();

			StringBuilder requestURLSB = new StringBuilder();
			requestURLSB.append(commonRequest.getRequestURLBaseString());
			requestURLSB.append(requestApiName);

			// A null API name skips the send entirely and returns null.
			if (null != requestApiName) {

				List<File> tmpFileList = null;

				String postUrl = commonRequest.getRequestURLBaseString() + requestApiName;
				HttpPost httpPost = new HttpPost(postUrl.trim());

				// 实例化MultipartEntity，并设置兼容模式
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				if (null != requestParamsSortedMap) {

					for (Map.Entry<String, Object> entry : requestParamsSortedMap.entrySet()) {

						String paramKey = entry.getKey();
						Object paramValue = entry.getValue();
						if (paramValue != null) {

							// A List value becomes several parts, all sharing the name key plus
							// "[]". A single value becomes one part under the plain key.
							if (paramValue instanceof List) {

								List<Object> paramValueObjectList = (List<Object>) paramValue;
								for (Object paramValueObject : paramValueObjectList) {
									String paramValueStr = convert2String(paramValueObject);
									// File parameters hold a path string. Every other value goes
									// out as a text part.
									if (null != fileTypeParamNameList && fileTypeParamNameList.contains(paramKey)) {
										File sourceFile = new File(paramValueStr);
										if (sourceFile != null) {
											File targetFile = sourceFile;
											String sourceFileName = sourceFile.getName();
											if (!TextUtils.isEmpty(sourceFileName)) {
												// 文件名编码后不同时，复制为临时文件再上传
												String encodeSourceFileName = encode(sourceFileName);
												// If percent-encoding changes the file name, the
												// file is copied to a sibling named with the encoded
												// name, so the uploaded part carries that name. For
												// example, "a b.jpg" gives a copy named "a%20b.jpg"
												// in the same directory.
												if (!sourceFileName.equals(encodeSourceFileName)) {
													targetFile = new File(sourceFile.getParent(), encodeSourceFileName);
													// A copy is made and marked for deletion only when
													// no file with that name exists yet. An existing
													// file of that name is uploaded as it is and left in
													// place.
													if (null != targetFile && !targetFile.exists()) {
														copyFile(sourceFile, targetFile);
														if (null == tmpFileList) {
															tmpFileList = new ArrayList<File>();
														}
														tmpFileList.add(targetFile);
													}
												}
											}
											// Files that fail Validator.isLocalFileValid are left
											// out silently, and the request is still sent without
											// them.
											if (Validator.isLocalFileValid(targetFile)) {
												multipartEntity.addPart(paramKey + "[]", new FileBody(targetFile));
											}
										}
									} else {
										multipartEntity.addPart(paramKey + "[]", new StringBody(encode(paramValueStr)));
									}
								}
							} else if (paramValue instanceof Object) {
								String paramValueStr = convert2String(paramValue);
								if (null != fileTypeParamNameList && fileTypeParamNameList.contains(paramKey)) {
									File sourceFile = new File(paramValueStr);
									if (sourceFile != null) {
										File targetFile = sourceFile;
										String sourceFileName = sourceFile.getName();
										if (!TextUtils.isEmpty(sourceFileName)) {
											String encodeSourceFileName = encode(sourceFileName);
											if (!sourceFileName.equals(encodeSourceFileName)) {
												targetFile = new File(sourceFile.getParent(), encodeSourceFileName);
												if (null != targetFile && !targetFile.exists()) {
													copyFile(sourceFile, targetFile);
													if (null == tmpFileList) {
														tmpFileList = new ArrayList<File>();
													}
													tmpFileList.add(targetFile);
												}
											}
										}
										if (Validator.isLocalFileValid(targetFile)) {
											multipartEntity.addPart(paramKey, new FileBody(targetFile));
										}
									}
								} else {
									multipartEntity.addPart(paramKey, new StringBody(encode(paramValueStr)));
								}
							}
						}
					}
				}

				// 设置请求参数
				httpPost.setEntity(multipartEntity);

				HttpClient httpClient = new DefaultHttpClient();
				// The connection timeout is 15000 ms and the socket read timeout is 30000 ms.
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT_MILLIS);// 连接超时
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT_MILLIS);// 请求超时

				HttpResponse httpResponse = httpClient.execute(httpPost);

				// The temporary copies are removed right after execute returns, whatever the
				// status code turned out to be.
				if (null != tmpFileList) {
					for (File tmpFile : tmpFileList) {
						if (null != tmpFile && tmpFile.exists()) {
							tmpFile.delete();
						}
					}
				}

				if (HttpURLConnection.HTTP_OK == httpResponse.getStatusLine().getStatusCode()) {
					String responseStr = EntityUtils.toString(httpResponse.getEntity(), CHARSET_UTF8);

					ConnectorDatabank connectorDatabank = new ConnectorDatabank(context);
					// The raw body is stored before it is parsed, so an offline read later goes
					// through the same parse step.
					connectorDatabank.saveData(commonRequest.getRequestURLBaseString() + getRequestStr(commonRequest), responseStr);
					connectorDatabank.closeDatabank();

					responseStr = parseAuthResponseStr(responseStr);

					CommonJSONParser commonJSONParser = new CommonJSONParser();
					jsonMap = commonJSONParser.parse(responseStr);
				}
			}
		}
		return jsonMap;
	}

	/**
	 * Builds the storage key suffix. The API name has "/" replaced by "_", and then each sorted
	 * parameter not in noLocalDatabankKeyList is appended as "_key_value". For example, API
	 * "user/login" with phone=123 and timestamp=9 gives "user_login_phone_123".
	 */
	private static String getRequestStr(CommonRequest commonRequest) {

		StringBuilder requestSB = new StringBuilder();
		if (commonRequest != null) {
			String requestApiName = commonRequest.getRequestApiName();
			SortedMap<String, Object> requestParamsSortedMap = commonRequest.getRequestParamsSortedMap();

			requestSB.append(requestApiName.replaceAll(SLASH_SPLITTING_APPENDER, UNDERSCORE_SPLITTING_APPENDER));

			if (null != requestParamsSortedMap) {

				for (Map.Entry<String, Object> entry : requestParamsSortedMap.entrySet()) {

					String paramKey = entry.getKey();
					Object paramValue = entry.getValue();

					// Because the map is sorted, the same parameters always produce the same key,
					// whatever order they were added in.
					if (null != noLocalDatabankKeyList && !noLocalDatabankKeyList.contains(paramKey)) {

						if (paramValue != null) {

							if (paramValue instanceof List) {

								List<Object> paramValueObjectList = (List<Object>) paramValue;
								for (Object paramValueObject : paramValueObjectList) {

									requestSB.append(UNDERSCORE_SPLITTING_APPENDER);
									requestSB.append(paramKey);
									requestSB.append(UNDERSCORE_SPLITTING_APPENDER);
									// Each element of a List value is appended as its own
									// "_key_value" pair, in list order.
									requestSB.append(toLocalDatabankValue(paramKey, paramValueObject));
								}
							} else if (paramValue instanceof Object) {

								requestSB.append(UNDERSCORE_SPLITTING_APPENDER);
								requestSB.append(paramKey);
								requestSB.append(UNDERSCORE_SPLITTING_APPENDER);
								requestSB.append(toLocalDatabankValue(paramKey, paramValue));
							}
						}
					}
				}
			}
		}

		return requestSB.toString();
	}

	/**
	 * Turns a value into its storage-key text. Names in secretParamNameList are replaced by their
	 * SignUtil hash, and a null string is returned unchanged.
	 */
	private static String toLocalDatabankValue(String paramKey, Object paramValue) {
		String str = convert2String(paramValue);
		if (null != str && secretParamNameList.contains(paramKey)) {
			str = SignUtil.sign(str, DEFAULT_SIGN_ALGORITHM);
		}
		return str;
	}

	private Map<String, Object> sendByDummy(CommonRequest commonRequest) throws IOException {

		Map<String, Object> jsonMap = null;

		if (null != commonRequest) {

			String requestApiName = commonRequest.getRequestApiName();

			StringBuilder requestURLSB = new StringBuilder();
			requestURLSB.append(REQUEST_URL_DUMMAY_BASE_STRING);
			requestURLSB.append(requestApiName);

			if (null != requestApiName) {

				AssetManager assetManager = context.getAssets();

				InputStream in = null;
				try {

					in = assetManager.open(getRequestStr(commonRequest) + ".txt");

				} catch (IOException e) {

					try {

						in = assetManager.open(requestApiName.replaceAll("/", "_") + ".txt");
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}

				String responseStr = myRead(in);
				CommonJSONParser commonJSONParser = new CommonJSONParser();
				jsonMap = commonJSONParser.parse(responseStr);
			}
		}

		return jsonMap;
	}

	/**
	 * Runs on the UI thread once doInBackground has finished. The listener is called even when the
	 * result is null.
	 */
	@Override
	protected void onPostExecute(Map<String, Object> result) {

		super.onPostExecute(result);

		if (null == result) {

			// A null result prompts the network-settings message only in online mode and only when
			// a context exists to reach MyApplication.
			if (isOnlineAvailable && null != context) {

				MyApplication myApplication = MyApplication.getInstance(context);
				myApplication.showNetworkSettingsMessage();
			}
		}

		if (null != toRenderListener) {
			try {

				if (null != result) {

					if (null != context) {

						// A missing or unreadable status becomes 0 through TypeUtil.getInteger,
						// which keeps the update branch from firing.
						int status = TypeUtil.getInteger(result.get("status"), 0);

						// 8888：当前版本不可用，提示更新
						if (8888 == status) {

							MyApplication myApplication = MyApplication.getInstance(context);
							myApplication.setAvailableVersion(false);

							String message = TypeUtil.getString(result.get("message"), "");
							Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));

							if (null != resultMap) {

								String latest_version_uri = TypeUtil.getString(resultMap.get("latest_version_uri"), "");
								String version_name = TypeUtil.getString(resultMap.get("version_name"), "");
								int version_code = TypeUtil.getInteger(resultMap.get("version_code"), 0);

								// The update dialog needs a nested "result" map. Without one, the
								// version is still marked unavailable but no dialog is shown.
								myApplication.showUpdateDialog(context, message, latest_version_uri, version_code + "", version_name);
							}
						}
					}
				}

				// Any exception thrown by the listener or by the handling above is printed and
				// swallowed, so it never reaches AsyncTask.
				toRenderListener.toRender(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for null. Boxed primitives use their own toString, so 1.5f becomes "1.5" and 7L
	 * becomes "7", and any other object falls back to toString.
	 */
	private static String convert2String(Object obj) {

		String str = null;
		if (obj != null) {
			if (obj instanceof String) {
				str = (String) obj;
			} else if (obj instanceof Boolean) {
				str = Boolean.toString((Boolean) obj);
			} else if (obj instanceof Long) {
				str = Long.toString((Long) obj);
			} else if (obj instanceof Integer) {
				str = Integer.toString((Integer) obj);
			} else if (obj instanceof Float) {
				str = Float.toString((Float) obj);
			} else if (obj instanceof Double) {
				str = Double.toString((Double) obj);
			} else {
				str = obj.toString();
			}
		}

		return str;
	}

	private String parseAuthResponseStr(String responseStr) {

		return responseStr;
	}

	private static String encrypt(String beforeEncrpyt, String key) {

		return beforeEncrpyt;
	}

	private static List<String> encrypt(List<Object> beforeEncrpytList, String key) {

		List<String> afterEncryptList = null;

		if (null != beforeEncrpytList) {
			afterEncryptList = new ArrayList<String>();
			for (Object object : beforeEncrpytList) {
				String afterEncrypt = encrypt(convert2String(object), key);
				if (null != afterEncrypt) {
					afterEncryptList.add(afterEncrypt);
				}
			}
		}

		return afterEncryptList;
	}

	/**
	 * Uri.encode leaves some punctuation unescaped, so the replace chain escapes "!", "*", "'",
	 * "(" and ")" as well. For example, "a(b)!" becomes "a%28b%29%21". A null input returns null.
	 */
	private static String encode(String beforeEncode) {

		String encode = beforeEncode;
		if (beforeEncode != null) {
			encode = Uri.encode(beforeEncode);
			if (null != encode) {
				encode = encode.replace("!", "%21").replace("*", "%2A").replace("'", "%27").replace("(", "%28").replace(")", "%29");
			}
		}
		return encode;
	}

	/**
	 * Encodes each element as text. Elements that are null come back as null and are dropped, so
	 * [1, null, "x y"] becomes ["1", "x%20y"].
	 */
	private static List<String> encode(List<Object> beforeEncodeList) {

		List<String> afterEncodeList = null;
		if (null != beforeEncodeList) {
			afterEncodeList = new ArrayList<String>();
			for (Object object : beforeEncodeList) {
				String afterEncode = encode(convert2String(object));
				if (null != afterEncode) {
					afterEncodeList.add(afterEncode);
				}
			}
		}
		return afterEncodeList;
	}

	/**
	 * Replaces every non-null, non-file value in the request with its percent-encoded String, or
	 * with a List<String> for list values. Running it twice on the same request would encode the
	 * values again.
	 */
	private static CommonRequest encodeRequestParams(CommonRequest commonRequest) {
		if (commonRequest != null) {
			SortedMap<String, Object> requestParamsSortedMap = commonRequest.getRequestParamsSortedMap();
			if (requestParamsSortedMap != null) {
				for (Map.Entry<String, Object> entry : requestParamsSortedMap.entrySet()) {
					String paramKey = entry.getKey();
					Object paramValue = entry.getValue();
					// File parameters keep their raw path so that sendByNetworkWithHttpClient can
					// still open the file.
					if (!fileTypeParamNameList.contains(entry.getKey())) {
						if (paramValue != null) {

							if (paramValue instanceof List) {

								@SuppressWarnings("unchecked")
								List<Object> paramValueObjectList = (List<Object>) paramValue;
								commonRequest.addRequestParam(paramKey, encode(paramValueObjectList));
							} else if (paramValue instanceof Object) {

								commonRequest.addRequestParam(paramKey, encode(convert2String(paramValue)));
							}
						}
					}
				}
			}
		}

		return commonRequest;
	}

	/**
	 * Adds cache_key and then sign to the request, and must run after encodeRequestParams. Both
	 * hashes then cover the encoded values. Context must be non-null here, because its package
	 * name and signing fingerprint are part of the signed text.
	 */
	private CommonRequest authRequestParams(CommonRequest commonRequest) {

		if (commonRequest != null) {
			// ==请求URL全路径串
			StringBuilder unsignedDataSB = new StringBuilder();
			unsignedDataSB.append(commonRequest.getRequestURLBaseString());
			unsignedDataSB.append(commonRequest.getRequestApiName());
			// ==请求参数串
			SortedMap<String, Object> requestParamsSortedMap = commonRequest.getRequestParamsSortedMap();
			if (requestParamsSortedMap != null) {

				// 参数串用于生成缓存键
				StringBuilder cachedParamsSB = new StringBuilder();
				for (Map.Entry<String, Object> entry : requestParamsSortedMap.entrySet()) {
					if (entry != null) {
						String paramKey = entry.getKey();
						Object paramValue = entry.getValue();
						// Each value is read back through getRequestParamValue, so it reflects the
						// encoded value stored by encodeRequestParams.
						if (null != noCachedParamNameList && !noCachedParamNameList.contains(paramKey)) {
							paramValue = commonRequest.getRequestParamValue(paramKey);
							if (paramValue != null) {
								if (paramValue instanceof List) {
									@SuppressWarnings("unchecked")
									List<Object> paramValueObjectList = (List<Object>) paramValue;
									for (Object paramValueObject : paramValueObjectList) {
										if (cachedParamsSB.length() != 0) {
											cachedParamsSB.append(AND_SPLITTING_APPENDER);
										}
										cachedParamsSB.append(paramKey);
										cachedParamsSB.append(EQUAL_SPLITTING_APPENDER);
										cachedParamsSB.append(convert2String(paramValueObject));
									}
								} else if (paramValue instanceof Object) {
									if (cachedParamsSB.length() != 0) {
										cachedParamsSB.append(AND_SPLITTING_APPENDER);
									}
									cachedParamsSB.append(paramKey);
									cachedParamsSB.append(EQUAL_SPLITTING_APPENDER);
									cachedParamsSB.append(convert2String(paramValue));
								}
							}
						}
					}
				}

				// cache_key hashes the base URL, API name and the sorted "k=v&k=v" string with the
				// volatile names left out. For example, a=1 with timestamp=5 hashes
				// base+api+"a=1".
				String cacheKey = SignUtil.sign(commonRequest.getRequestURLBaseString() + commonRequest.getRequestApiName() + cachedParamsSB.toString(), DEFAULT_SIGN_ALGORITHM);
				if (null != cacheKey) {
					commonRequest.addRequestParam("cache_key", cacheKey);
				}

				StringBuilder unsignedParamsSB = new StringBuilder();
				// This second pass sees the cache_key just added, because it sorts between other
				// keys and is not in noSignedParamNameList. With a=1 and timestamp=5, the signed
				// text becomes base+api+"a=1&cache_key=…&timestamp=5" followed by the fingerprint.
				for (Map.Entry<String, Object> entry : requestParamsSortedMap.entrySet()) {
					if (entry != null) {
						String paramKey = entry.getKey();
						Object paramValue = entry.getValue();
						if (null != noSignedParamNameList && !noSignedParamNameList.contains(paramKey)) {
							paramValue = commonRequest.getRequestParamValue(paramKey);
							if (paramValue != null) {
								if (paramValue instanceof List) {
									@SuppressWarnings("unchecked")
									List<Object> paramValueObjectList = (List<Object>) paramValue;
									for (Object paramValueObject : paramValueObjectList) {
										if (unsignedParamsSB.length() != 0) {
											unsignedParamsSB.append(AND_SPLITTING_APPENDER);
										}
										unsignedParamsSB.append(paramKey);
										unsignedParamsSB.append(EQUAL_SPLITTING_APPENDER);
										unsignedParamsSB.append(convert2String(paramValueObject));
									}
								} else if (paramValue instanceof Object) {
									if (unsignedParamsSB.length() != 0) {
										unsignedParamsSB.append(AND_SPLITTING_APPENDER);
									}
									unsignedParamsSB.append(paramKey);
									unsignedParamsSB.append(EQUAL_SPLITTING_APPENDER);
									unsignedParamsSB.append(convert2String(paramValue));
								}
							}
						}
					}
				}
				unsignedDataSB.append(unsignedParamsSB);
			}
			// 追加应用签名证书指纹
			unsignedDataSB.append(SignUtil.getFingerprintHexString(context, context.getPackageName(), DEFAULT_SIGN_ALGORITHM));
			String sign = SignUtil.sign(unsignedDataSB.toString(), DEFAULT_SIGN_ALGORITHM);
			if (null != sign) {
				// sign is added last so that it is not covered by its own hash. A null result from
				// SignUtil leaves the request without a sign parameter.
				commonRequest.addRequestParam(PARAM_NAME_SIGN, sign);
			}
		}

		return commonRequest;
	}

	/**
	 * Reads the whole stream as UTF-8 text. A null stream gives "".
	 */
	private static String myRead(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		if (in != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in, CHARSET_UTF8));
			String data = null;
			// readLine strips line breaks, so the lines are joined with nothing between them:
			// "a\nb" becomes "ab".
			while ((data = br.readLine()) != null) {
				sb.append(data);
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the file in 5 KB chunks. Open and copy errors are printed, not thrown, so the caller
	 * cannot tell whether the copy is complete.
	 */
	private static void copyFile(File sourceFile, File targetFile) {

		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;

		try {

			try {

				inStream = new BufferedInputStream(new FileInputStream(sourceFile));
				outStream = new BufferedOutputStream(new FileOutputStream(targetFile));

				byte[] buffer = new byte[1024 * 5];
				int len = -1;
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {

			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output be closed.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
