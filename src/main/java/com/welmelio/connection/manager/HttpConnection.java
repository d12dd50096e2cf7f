package com.welmelio.connection.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Clase que representa una conexi&oacute;n http concreta
 */
public class HttpConnection implements Runnable {

	/*
	 * estado v&aacute;lido
	 */
	public static final int STATUS_CODE_OK = HttpURLConnection.HTTP_OK;
	public static final int STATUS_CODE_OK_CREATED = HttpURLConnection.HTTP_CREATED;
	public static final int STATUS_CODE_OK_ACCEPTED = HttpURLConnection.HTTP_ACCEPTED;
	public static final int STATUS_CODE_OK_NO_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;

	/*
	 * Si se produce alg&uacute;n error, distinto de tipos de error concretos
	 */
	public static final int STATUS_ERROR = -1;

	/*
	 * Si se produce un time out en el acceso al servidor
	 */
	public static final int STATUS_TIME_OUT = -1001;
	/**
	 * Si  no hay conexion
	 */
	public static final int STATUS_NO_CONNECTION = -1000;

	/*
	 * estados de error concretos
	 */

	public static final int STATUS_CODE_SOLICITUD_INCORRECTA = HttpURLConnection.HTTP_BAD_REQUEST;
	public static final int STATUS_CODE_NO_AUTORIZADO = HttpURLConnection.HTTP_UNAUTHORIZED;
	public static final int STATUS_CODE_PROHIBIDO = HttpURLConnection.HTTP_FORBIDDEN;
	public static final int STATUS_CODE_NO_ENCONTRADO = HttpURLConnection.HTTP_NOT_FOUND;
	public static final int STATUS_CODE_BAD_PARAMS = HttpURLConnection.HTTP_BAD_REQUEST;
	public static final int STATUS_CODE_ALREADY_EXIST = HttpURLConnection.HTTP_CONFLICT;
	public static final int STATUS_CODE_ERROR_INTERNO_SERVIDOR = HttpURLConnection.HTTP_INTERNAL_ERROR;
	public static final int STATUS_CODE_SERVICIO_NO_DISPONIBLE = HttpURLConnection.HTTP_UNAVAILABLE;

	
	/**
	 * Tiempo de espera en milisegundos
	 */
	private int mTimeOut = 10 * 1000;
	
	/**
	 * Tiempo de espera en descargar la informacion en milisegundos
	 */
	private int mReadTimeOut = 5 * 1000;

	/**
	 * Indican si la conexi&oacute;n est&aacute; ejecut&aacute;ndose y si ya se encuentra en cola
	 */
	
	private boolean isAlive, isRequested;
	/**
	 * Array que indica los tiempos de latencia en los reintentos
	 */
	private long[] mRetries = null;
	/**
	 * Indice que indica el reintento actual
	 */
	private int mRetryIdx = 0;
	/**
	 * Array con los estados de procesamiento que se han podido producir
	 * estando la conexion en pausa
	 */
	private Stack<Integer> mPendingStatuses = new Stack<Integer>();
	/**
	 * Indica si la conexi&oacute;n esta o no pausada
	 */
	private boolean mIsPaused;

	public enum ResponseFormat{
		XML, JSON,BIT_MAP,DRAWABLE,INPUT_STREAM,NONE, FILE};
	
	public enum RawType{
		XML, JSON};


		public enum Method{
			POST,  GET, OPTIONS , HEAD, PUT, DELETE, TRACE};

			/**
			 * Formato de los datos devueltos (xml simepreseframework)
			 */
			protected ResponseFormat mResponseFormat;

			/**
			 * M&acute;todo de ejecuci&oacute;n de la llamada http
			 */
			private Method mMethod;

			/**
			 * Contexto desde donde se realiza la petici&oacute;n
			 */
			private WeakReference<Context> mContext;
			/**
			 * Instante de la petici&oacute;n
			 */
			private long mTimeRequest;
			/**
			 * Instante en el que la conexion se ejecuto
			 */
			private long mTimeStart;

			/**
			 * Instante en el que la conexion finalizo
			 */
			private long mTimeEnd;
			/**
			 * Codigo de estado de respuesta
			 */
			private int mResponseCode;
			/**
			 * Codigo de error
			 */
			private int mError;
			/**
			 * Excepcion
			 */
			private Exception mException;
			/**
			 * Clase a la que es necesario realizar el mapeo(en caso de tratarse de un json o xml)
			 */
			protected Class<?> mClazz;
			/**
			 * Cabeceras recibidas
			 */
			private Map<String, List<String>> mReceivedHeaders;
			/**
			 * Parametros de la peticion
			 */
			protected Map<String, String> mRequestParams;

			/**
			 * Objeto con el formato de los datos tal cual han sido recibidos desde el servidor
			 */
			private Object mReceivedData;

			/**
			 * Parametros en modo raw, es deicr que todos los parametros estan contenidos en un nico objeto
			 */
			private String mRawParams;

			/**
			 * Se ha cancelado la conexion?
			 */
			private boolean isCancelled;
			/**
			 * Objeto pasado a la conexion
			 */
			protected Object mPayload;

			/**
			 * Filtro que se usara para procesar los valores recibidos
			 */
			private ConnectionDataFilter mFilterData;
			
			/**
			 * Cabeceras de la peticion
			 */
			private Map<String, String> mRequestHeaders;

			/**
			 * Url de la peticion
			 */
			protected String mUrl;
			/**
			 * Lista de listener que reciben notificaciones asincronas
			 */
			private List<ConnectionListener> mListeners = new ArrayList<ConnectionListener>();

			/**
			 * Fichero donde se almacena la respuesta recibida
			 */
			protected File mFile;

	/**
	 * M&eacute;todo principal
	 */
	public void run(){
		// The context is held weakly; once it has been collected, ctx is null and every attempt is
		// reported as STATUS_NO_CONNECTION.
		Context ctx = mContext.get();
		// Each pass of the loop is one attempt. With mRetries = {1000, 2000}, a request that keeps
		// failing runs three times and waits 1 s, then 2 s, in canRetry. Only the third failure
		// reaches onConnectionError, because notifyError stays silent while retries remain.
		resetRetries();
		boolean ok = false;
		/*
		 * se harán reintentos cuando exista un error en la descarga
		 */
		do{
			// This runs on every attempt, so the start status is sent once per retry, while the
			// finish status is sent only once, after the loop.
			onConnectionStart();

			

			if(ctx!=null && ConnectionManager.checkInternetConnection(ctx)){
				String tmpUrl = mUrl;
				HttpURLConnection connection = null;
				// Stays -1, equal to STATUS_ERROR, when the failure happens before a response code
				// is read.
				int responseCode=-1;
				try{

					disableConnectionReuseIfNecessary();

					// For GET the parameters go in the query string. For PUT and POST they go in
					// the body through writePostParams, and other methods send none.
					if(mMethod==Method.GET && mRequestParams!=null){			
						tmpUrl+="?"+formatHttpParams(mRequestParams);
					}
					connection = (HttpURLConnection) new URL(tmpUrl).openConnection();


					// Headers must be set before the request is sent; HttpURLConnection rejects
					// request properties once it is connected.
					prepareRequestProperties(connection);

					connection.setDoInput (true);
					connection.setRequestMethod (String.valueOf(mMethod));
					connection.setConnectTimeout(mTimeOut);
					connection.setReadTimeout(mReadTimeOut);

					switch (mMethod) {

					case PUT:
					case POST:{

						connection.setDoOutput (true);
						// Writing the body opens the connection, so every request property has to
						// be set above this point.
						writePostParams(connection);

					}
					break;

					default:break;

					}

					// getHeaderFields sends the request if it has not gone yet, so the header
					// status (4) is sent before the response status (3).
					onConnectionHeader(connection.getHeaderFields());
					responseCode = connection.getResponseCode();
					onConnectionResponse(responseCode);
					switch(responseCode){
					case STATUS_CODE_OK:
					case STATUS_CODE_OK_CREATED:
					case STATUS_CODE_OK_ACCEPTED:
					case STATUS_CODE_OK_NO_CONTENT:{

						// The whole body is buffered in memory so it can be read more than once:
						// for the chosen format and again for the copy into mFile.
						ByteArrayOutputStream baos =new ByteArrayOutputStream();
						InputStream conIs = connection.getInputStream();
						int n;

						while ( (n = conIs.read()) > -1 )
						{
							baos.write(n);
						}
						InputStream is = new ByteArrayInputStream(baos.toByteArray());

						// A null mResponseFormat makes this switch throw, and that is reported
						// like any other error, with the response code.
						switch (mResponseFormat) {
						case XML:{
							
							Serializer serializer = new Persister();
							mReceivedData = serializer.read(mClazz, is);
						
						}
						break;

						case JSON:{


							Gson gson = new Gson();
							Reader reader = new InputStreamReader(is);
							mReceivedData = gson.fromJson(reader, mClazz);
						
						}
						break;

						case BIT_MAP:{
							mReceivedData = BitmapFactory.decodeStream(is);
						}
						break;

						case DRAWABLE:{
							mReceivedData = new BitmapDrawable(is);
						}
						break;

						case INPUT_STREAM:{

							mReceivedData = new ByteArrayInputStream(baos.toByteArray());
						}
						break;
						default:break;

						}
						// Completion is signalled before the body is copied to mFile, so a
						// listener reacting to it may find the file not yet written.
						onConnectionComplete(mReceivedData);
						ok = true;
						// The file is created if it does not exist yet. ok is already true, so a
						// failure while writing does not lead to another attempt.
						if (mFile!=null){
							byte[] buffer = new byte[1024]; ////We use a byte[] buffer because bytes is what is being read and written

							OutputStream os = new FileOutputStream(mFile);////Objects to read, and both write and read from Files use streams, in this case FileOutPutStream
							InputStream copyStream = new ByteArrayInputStream(baos.toByteArray());//before closing the connection it is necessary to make a copy of the stream

							while ((n = copyStream.read(buffer)) > 0){

								os.write(buffer, 0, n);////This line write the bytes stored in the byte[]

							}
							os.close();//Close the stream
						}




					}
					break;
					// Any other code, such as 404, goes to the generic catch below and is reported
					// with that code once no retries remain.
					default:{
						throw new RuntimeException("Se ha obtenido un código de estado del servidor"
								+ " diferente al 200 o 201 o 202(códigos de OK)");
					}
					}
				}catch (SocketTimeoutException e) {		
					notifyError(e, STATUS_TIME_OUT);
				} catch (Exception e) {					
					System.out.println("error json");
					notifyError(e, responseCode);

				}finally{
					if(connection!=null)	connection.disconnect();

				}						

			}else{
				notifyError("Network not available", STATUS_NO_CONNECTION);
			}

		}while(!ok && canRetry());


		onConnectionFinish(mPayload);

	}
	private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String result = "";
		String line = "";
		while((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

	/**
	 * A&ntilde;ade par&aacute;metros en formato raw
	 * @param param objeto con los parámetros
	 * @param type Formato elegido de representaci&oacute;n
	 */
	public HttpConnection setRawParams(Object param, RawType type){

		// A null type throws NullPointerException in this switch. The Content-Type header is not
		// changed here, so it stays form-urlencoded unless it is replaced.
		switch (type) {
		case JSON:{
			Gson gson = new Gson();
			mRawParams = gson.toJson(param);
		}
		break;
		case XML:{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Serializer serializer = new Persister();
			try {
				serializer.write(param, output);
			
				// toString decodes the bytes with the platform default charset.
				mRawParams = output.toString();
			} catch (Exception e) {
				throw new RuntimeException("Se ha producido un error al parsear a xml el objeto pasado como parámetro", e);
			}
		}
		break;

		default:break;

		}

		return this;
	}
	/**
	 * Permite lanzar una petici&oacute;n
	 * @param clazz Clase que se empleara para realizar el mapeo
	 * @param file  Fichero donde se almacenara la respuesta,  se permite a null 
	 */
	public void request(Class<?> clazz, File file){
		// Overwrites the time set in the constructor and clears isCancelled left by an earlier
		// cancel().
		mTimeRequest = System.currentTimeMillis();
		HttpConnection.this.mClazz = clazz;
		isCancelled = false;
		isRequested = true;
		this.mFile = file;
		ConnectionManager.instance.doRequest(HttpConnection.this);

	}
	/**
	 * Permite lanzar una peticion
	 * @param clazz Clase que se empleara para realizar el mapeo
	 */
	public void request(Class<?> clazz){
		request(clazz, null);

	}


	/**
	 * Permite cancelar la ejecuci&oacute;n en cola de la conexi&oacute;n
	 */
	public void cancel(){
		// Sends the finish status directly and resets the same flags that run resets at its end.
		ConnectionManager.instance.cancel(HttpConnection.this);
		isCancelled = true;
		onConnectionFinish(mPayload);
	}

	/**
	 * Indica si la conexi&oacute; se ha cancelado
	 */
	public boolean isCancelled(){
		return isCancelled;
	}

	/**
	 * Indica si la conexi&oacute;n est&aacute; ejecut&aacute;ndose
	 */
	public boolean isAlive(){
		return isAlive;
	}


	/**
	 * Indica si la conexi&oacute;n ya se encuentra en cola
	 */
	public boolean isRequested(){
		return isRequested;
	}

	/**
	 * Devuelve el objeto que se enviava origen
	 */
	public Object getPayLoad(){
		return mPayload;
	}

	/**
	 * Permite iniciar la compresi&oacute;n de datos
	 */
	public HttpConnection enableCompression(boolean value){

		addRequestHeader("Accept-Encoding",value ? "gzip" : "identity" );

		return this;
	}
	/**
	 * Establece el fichero donde se almacenar&aacute la respuesta
	 */
	public HttpConnection setFile(File file){
		this.mFile = file;
		return this;
	}
	/**
	 * Devuelve el fichero donde se ha almacenado la respuesta
	 */
	public File getFile(){
		return mFile;
	}
	/**
	 * Permite establecer los par&aacute;metros de autenticaci&oacute;n b&aacute;sica con usuario y contrase&ntilde;a
	 * @param user usuario
	 * @param passwd contrase&ntilde;a
	 */
	public void setAuthenticationParams(String user, String passwd){
		String authCouple = user+":"+passwd;
		// Replaces any earlier Authorization header, because headers are kept by name.
		String authParamValue = "Basic "+ Base64.encodeToString(authCouple.getBytes(), Base64.NO_WRAP);
		addRequestHeader("Authorization", authParamValue);
	}

	/**
	 * Devuelve el objeto con la respuesta deserializado
	 */
	public Object getResponse(){
		return mReceivedData;
	}
	/**
	 * A&ntilde;ade una cabecera a la conexi&oacute;n
	 * @param name cabecera
	 * @param value valor de la cabecera
	 */
	public HttpConnection addRequestHeader(String name, String value){
		// One value per name: adding a header whose name already exists replaces its value.
		if(mRequestHeaders==null)mRequestHeaders = new HashMap<String, String>();
		mRequestHeaders.put(name, value);
		return this;

	}
	/**
	 * Elimina una cabecera
	 * @param name cabecera
	 * @param value valor de la cabecera
	 */
	public HttpConnection removeRequestHeader(String name, String value){
		// The value argument is ignored; the header is removed by name alone.
		if(mRequestHeaders!=null)mRequestHeaders.remove(name);
		return this;
	}
	/**
	 * A&ntilde;ade una cabecera a la conexi&oacute;n
	 * @param name cabecera
	 * @param value valor de la cabecera
	 */
	public HttpConnection addRequestHeader(HeadersProperties name, String value){
		addRequestHeader( name.toString(), value);
		return this;

	}

	/**
	 * Elimina una cabecera
	 * @param name cabecera
	 * @param value valor de la cabecera
	 */
	public HttpConnection removeRequestHeader(HeadersProperties name, String value){
		removeRequestHeader(name.toString(), value);
		return this;
	}
	/**
	 * Elimina un parametro
	 * @param name cabecera
	 */
	public HttpConnection removeRequestParam(String name){
		if(mRequestParams!=null)mRequestParams.remove(name);
		return this;
	}

	/**
	 * A&ntilde;ade un parametro a la conexi&oacute;n
	 * @param name nombre del par&aacute;metro
	 * @param value valor del parametro
	 */
	public HttpConnection addRequestParam(String name, String value){
		if(mRequestParams==null)
			mRequestParams = new HashMap<String, String>();
		// Adding a parameter whose name already exists replaces its value.
		mRequestParams.put(name, value);
		return this;
	}
	/**
	 * Establece el m&oacute;todo de ejecuci&oacute;n
	 */
	public HttpConnection setMethod(Method method){
		this.mMethod = method;
		return this;
	}

	/**
	 * Establece el formato de respuesta 
	 */
	public HttpConnection setResponse(ResponseFormat format){
		this.mResponseFormat = format;
		return this;
	}
	/**
	 * Devuelve el m&acute;todo de ejecuci&oacute;n
	 */
	public Method getMethod(){
		return mMethod;
	}

	/**
	 * Indica si la conexi&oacute;n est&aacute; en ejecuci&oacute;n
	 */
	public boolean isRunning(){
		// Asks ConnectionManager. isAlive, by contrast, reads the flag set by onConnectionStart
		// and onConnectionFinish.
		return ConnectionManager.instance.isRunning(this);
	}

	public static String InputStream2String(InputStream is)
			throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		char[] buffer = new char[256];

		StringBuilder sb = new StringBuilder();

		int n;
		while ( -1 != (n = br.read(buffer)) ) {
			sb.append(buffer, 0, n);
		}

		// Returns null instead of an empty string when the stream yields no characters.
		return (sb.length()>0) ? sb.toString() : null;
	}

	/**
	 * Constructor
	 * @param context  contexto desde donde se realiza la petici&oacute;n
	 * @param payLoad Objeto pasado a la conexi&oacute;n (Es capaz de viajar por los diferentes cambios de estado
	 * @param url URL servicio
	 */
	public HttpConnection(Context context, Object payLoad, String url){
		this(context, payLoad, url, ResponseFormat.JSON, null);
	}


	/**
	 * Constructor
	 * @param context  contexto desde donde se realiza la petici&oacute;n
	 * @param payLoad Objeto pasado a la conexi&oacute;n (Es capaz de viajar por los diferentes cambios de estado
	 * @param url URL servicio
	 * @param listener Importante si se desea recibir la notificación desde el hilo llamante
	 */
	public HttpConnection(Context context, Object payLoad, String url, ConnectionListener listener){
		this(context, payLoad, url, ResponseFormat.JSON,listener);
	}

	/**
	 * Permite establecer el filtro de transformaci&oacute;n de datos
	 * @param filter filtro
	 */
	public HttpConnection setConnectionDataFilter(ConnectionDataFilter filter){
		this.mFilterData = filter;
		return this;
	}

	/**
	 * Constructor
	 * @param context  contexto desde donde se realiza la petici&oacute;n
	 * @param payLoad Objeto pasado a la conexi&oacute;n (Es capaz de viajar por los diferentes cambios de estado
	 * @param url URL servicio
	 * @param format formato de respuesta
	 * @param listener Importante si se desea recibir la notificación desde el hilo llamante
	 */
	public HttpConnection(Context context, Object payLoad, String url, ResponseFormat format, ConnectionListener listener){
		// A null listener is skipped here. addConnectionListener adds whatever it is given.
		if(listener!=null)mListeners.add(listener);
		this.mPayload = payLoad;
		mTimeRequest = System.currentTimeMillis();
		this.mUrl = url;
		this.mMethod = Method.GET;
		this.mContext = new WeakReference<Context>(context);
		this.mResponseFormat = format;
		isCancelled = false;

		// Default Content-Type for every request. It also stays for raw JSON or XML bodies unless
		// replaced through addRequestHeader. Because of this call, mRequestHeaders is never null
		// when prepareRequestProperties iterates it.
		addRequestHeader(HeadersProperties.ContentType, "application/x-www-form-urlencoded");
	}
	public Context getContext(){
		return mContext.get();
	}
	/**
	 * A&ntilde;ade una escucha de conexi&oacute;n
	 * @param listener Escucha de conexion
	 * @return La instancia de la llamada
	 */
	public HttpConnection addConnectionListener(ConnectionListener listener)
	{
		mListeners.add(listener);
		return HttpConnection.this;
	}
	/**
	 * Devuelve el instante de la petici&oacute;n
	 * @return
	 */
	public long getTimeRequest() {
		return mTimeRequest;
	}

	/**
	 * Establece el instante de la petici&oacute;n
	 * @param mTimeRequest
	 */
	public HttpConnection setTimeRequest(long mTimeRequest) {
		this.mTimeRequest = mTimeRequest;
		return  HttpConnection.this;
	}

	/**
	 * Devuelve el instante de la ejecuci&oacute;n 
	 * @return
	 */
	public long getTimeStart() {
		return mTimeStart;
	}

	/**
	 * Establece el instante de la ejecuci&oacute;n 
	 * @param mTimeStart instante
	 */
	public HttpConnection setTimeStart(long mTimeStart) {
		this.mTimeStart = mTimeStart;
		return HttpConnection.this;
	}

	/**
	 * Devuelve el instante de finalizaci&oacute;n 
	 * @return
	 */
	public long getTimeEnd() {
		return mTimeEnd;
	}
	/**
	 * Devuelve la url de la conexi&acute;n
	 * @return La url
	 */
	public String getUrl(){
		return mUrl;
	}
	/**
	 * Establece el instante de finalizaci&oacute;n 
	 * @param mTimeEnd
	 */
	public HttpConnection setTimeEnd(long mTimeEnd) {
		this.mTimeEnd = mTimeEnd;
		return HttpConnection.this;
	}

	/**
	 * Establece el tiempo de espera de conexi&oacute;n en milisegundos
	 */
	public HttpConnection setConnectionTimeOut(int timeOut) {
		this.mTimeOut = timeOut;
		return HttpConnection.this;
	}

	/**
	 * Establece el tiempo de espera de lectura en milisegundos
	 */
	public HttpConnection setReadTimeOut(int readTimeOut) {
		this.mReadTimeOut = readTimeOut;
		return HttpConnection.this;
	}

	/**
	 * Devuelve los par&aacute;metros en formato raw
	 */
	public String getRawParams() {
		return mRawParams;
	}

	/**
	 * Establece los tiempos de latencia
	 * @param retries
	 */
	public HttpConnection setRetries(long[] retries) {
		this.mRetries = retries;
		return HttpConnection.this;
	}

	/**
	 * Se comprueba si se va a realizar el siguiente reintento
	 * @return
	 */
	private boolean canRetry(){
		// Sleeps for the delay of the attempt about to start and advances the index, so
		// mRetries.length is the number of extra attempts. An interruption cuts the wait short,
		// and the retry still takes place.
		boolean retVal = (mRetries != null && mRetryIdx < mRetries.length);
		if (retVal){
			try {
				Thread.sleep(mRetries[mRetryIdx++]);
			} catch (InterruptedException e) {
			}
		}
		return retVal;
	}

	/**
	 * Se resetean el n&uacute;mero de reintentos
	 */
	private void resetRetries(){
		mRetryIdx = 0;
	}

	/**
	 * True when no retries are left. Only then does notifyError(Exception, int) reach
	 * onConnectionError, so failures in between are not reported.
	 */
	private boolean notifyError(){
		return (mRetries == null || mRetryIdx >= mRetries.length);
	}
	
	/**
	 * Permite asignar el payload de la conexión
	 * @param payload
	 * @return
	 */
	public HttpConnection setPayload( Object payload){
		this.mPayload = payload;
		return HttpConnection.this;
	}

	protected HttpConnection disableConnectionReuseIfNecessary() {
		// Sets a JVM-wide property, so on these versions keep-alive is off for every
		// HttpURLConnection in the process, not just this one.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
		return HttpConnection.this;
	}
	/**
	 * Notifica un error a la capa de presentaci&oacute;n
	 * @param e   Excepcion
	 * @param status Estado http recibido
	 */
	protected void notifyError(Exception e, int status){
		if( notifyError())
			onConnectionError(mPayload, e, status);
	}
	/**
	 * Notifica un error a la capa de presentaci&oacute;n
	 * @param msg  mensaje de error
	 * @param status Estado http recibido
	 */
	protected void notifyError(String msg, int status){
		notifyError( new Exception(msg), status );
	}
	/**
	 * M&eacute;todo que se encarga de asignar los par&acute;metros
	 * @param conn Conexi&ocute;n http
	 */
	protected void writePostParams(HttpURLConnection conn) throws Exception{
		
		// With neither raw nor map parameters, a zero-length body is declared and nothing is
		// written.
		if(mRequestParams==null && mRawParams==null){
			conn.setRequestProperty("Content-Length", String.valueOf(0));
		}else{

			boolean doWrite = false;
			DataOutputStream ostream = null;
			try{

				// Raw parameters take precedence over map parameters when both are set. The body
				// is written as UTF-8.
				String params = mRawParams!=null? mRawParams : formatHttpParams(mRequestParams);
				// Closing the writer also closes the connection's output stream, which ends the
				// request body.
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				writer.write(params);
				writer.close();
			}finally{
				if(doWrite){
					ostream.flush();
					ostream.close(); 
				}
			}
		}


	}
	/**
	 * M&eacute;todo que se encarga de formatear los par&aacute;metros
	 * @param params
	 * @return Cadena con los par&aacute;metros formatedados
	 */
	protected String formatHttpParams(Map<String, String> params) throws UnsupportedEncodingException{
		String result = null;

		if(params!=null){
			// Keys and values are read from mRequestParams; the argument is only checked for null.
			// Values are URL-encoded as UTF-8, names are not, and entries with a null value are
			// left out. HashMap order is not fixed. For example, a value of "1 2" under name a
			// becomes a=1+2.
			Set<String> parameters = mRequestParams.keySet();    
			Iterator<String> it = parameters.iterator();
			StringBuffer buf = new StringBuffer();
			for (int paramCount = 0; it.hasNext(); paramCount++) {
				String parameterName = it.next();
				String parameterValue = mRequestParams.get(parameterName);
				if (parameterValue != null) {         
					parameterValue = URLEncoder.encode(parameterValue, "UTF-8");
					if (paramCount > 0) {
						buf.append("&");
					}
					buf.append(parameterName);
					buf.append("=");
					buf.append(parameterValue);
				}
			}

			result = buf.toString();
		}


		return result;
	}
	/**
	 * M&eacute;todo que se encarga de asignar las cabeceras
	 * @param conn  URLConnection
	 */
	protected void prepareRequestProperties(HttpURLConnection conn){
		for(String headerName : mRequestHeaders.keySet()){
			String headerValue = mRequestHeaders.get(headerName);
			conn.setRequestProperty( headerName, headerValue);
		}
	}
	/**
	 * M&eacute;todo llamado por el framework donde se realizar&aacute; el procesamiento(no es seguro para la UI)
	 * @param object objeto recibido
	 */
	protected void onConnectionComplete(Object object){
		if(mFilterData!=null){
			// The filter's result replaces the parsed data that getResponse returns. The complete
			// status is sent after it.
			mReceivedData = mFilterData.filter(object);
		}
		sendStatus(ConnectionManager.CONNECTION_COMPLETE);
	}
	/**
	 * Envia un mensaje al framework para que pueda ser manejado a la capa de presentaci&oacute;n
	 * y almacena el estado en caso de hallarse la conexi&oacute;n en pausa
	 * @param status
	 */
	private void sendStatus(int status){
		// Status codes: 0 complete, 1 start, 2 error, 3 response, 4 header, 5 finish. While paused
		// they are stacked instead of sent, and resume sends them oldest first. For example, start
		// (1), header (4) and response (3) queued during a pause are delivered as 1, 4, 3.
		if (mIsPaused)
			mPendingStatuses.push(status);
		else
			ConnectionManager.instance.send(status, HttpConnection.this);
	}
	/**
	 * M&eacute;todo llamado por el framework donde se realizar&aacute; el procesamiento(no es seguro para la UI)
	 */
	protected void onConnectionStart(){
		mTimeStart = System.currentTimeMillis();
		isAlive = true;
		sendStatus(ConnectionManager.CONNECTION_START);
	}
	/**
	 * Devuelve el c&oacute;digo de error
	 * @return c&oacute;digo de error
	 */
	public int getErrorCode(){
		return mError;
	}
	/**
	 * Devuelve el c&oacute;digo de respuesta
	 * @return  c&oacute;digo de respuesta
	 */
	public int getResponseCode(){
		return mResponseCode;
	}
	/**
	 * Devuelve la excepci&oacute;n que se produjo
	 * @return excepci&oacute;n
	 */
	public Exception getException(){
		return mException;
	}
	/**
	 * M&eacute;todo llamado por el framework donde se realizar&aacute; el procesamiento(no es seguro para la UI)
	 * @param payload objeto pasado
	 * @param e excepci&oacute;n recibida
	 * @param error c&oacute;digo de error
	 */
	protected void onConnectionError(Object payload, Exception e, int error){		
		mError = error;
		mException = e;		
		sendStatus(ConnectionManager.CONNECTION_ERROR);
	}
	/**
	 * M&eacute;todo llamado por el framework donde se realizar&aacute; el procesamiento(no es seguro para la UI)
	 * @param code c&ocute;ido de respuesta
	 */
	protected void onConnectionResponse(int code){
		sendStatus(ConnectionManager.CONNECTION_RESPONSE);
	}
	/**
	 * M&eacute;todo llamado por el framework donde se realizar&aacute; el procesamiento(no es seguro para la UI)
	 * @param headers Cabeceras recibidas
	 */
	protected void onConnectionHeader(Map<String, List<String>> headers){
		mReceivedHeaders= headers;
		sendStatus(ConnectionManager.CONNECTION_HEADER);
	}
	/**
	 * Devuelve las cabeceras recibidas
	 * @return Cabeceras
	 */
	public Map<String, List<String>> getHeaders(){
		return mReceivedHeaders;
	}
	/**
	 * M&eacute;todo llamado por el framework donde se realizar&aacute; el procesamiento(no es seguro para la UI)
	 * @param payload objeto pasado
	 */
	protected void onConnectionFinish(Object payload){

		mTimeEnd = System.currentTimeMillis();
		isAlive = false;
		isRequested = false;
		sendStatus(ConnectionManager.CONNECTION_FINISH);
	}
	/**
	 * Metodo que permite dejar pendiente la ejecucion del proceso de presentacion
	 */
	public synchronized void pause()
	{
		mIsPaused = true;
	}

	/**
	 * Indica si la conexion esta pausada
	 * @return
	 */
	public synchronized boolean isPaused()
	{
		return mIsPaused;
	}

	/**
	 * Metodo que reanuda la conexion y envia los estados pendientes
	 */
	public synchronized void resume()
	{
		mIsPaused = false;
		// mIsPaused is cleared first so that the pending statuses go straight to ConnectionManager
		// instead of being stacked again.
		while (!mPendingStatuses.isEmpty())
			sendStatus(mPendingStatuses.remove(0));
	}

	/**
	 * Devuelve las lista de listtener
	 */
	public List<ConnectionListener> getListeners() {
		// Returns the list held by this connection, not a copy.
		return mListeners;
	}

}
