/*
 * Checks the caller's user name and Base64 password against the manager's login servlet, then
 * forwards the request with a JAX-RS client to the manager's /final/<type> API and returns its
 * text or a small JSON error. processRequest drives the flow: validateUser and
 * fetchDataFromResource make the login call, and doTheSsl rebuilds the client for https URLs. For
 * bulk orchestration, validateFile and then readFile turn a server-side CSV path in the body into
 * the posted payload. The client, fileName and fileType fields carry over between calls on one
 * instance.
 */
package com.galtevex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.internal.util.Base64;
import org.json.simple.JSONObject;

/**
 * This class is the REST API client that forwards requests to the manager.
 *
 */
public class eGRESTAPIRoute {

	/**
	 * Created lazily and replaced by doTheSsl on each https call; fetchDataFromResource reuses its
	 * SSL context and hostname verifier.
	 */
	Client client =null;
	/**
	 * Set by validateFile and read by the bulk branch; never cleared, so values persist until the
	 * next validation overwrites them.
	 */
	String fileName=null;
	String fileType=null;	
	/**
	 * readFile ends each kept line with this, so lines a,b and c,d become a,b#~#c,d#~#.
	 */
	private static final String FILE_CONTENT_SEP = "#~#";

	/**
	 * Validates the user against the manager and forwards the request to the API of the given type.
	 * @param user the user name
	 * @param pwdencode the Base64 encoded password
	 * @param url the manager URL
	 * @return the response as JSON
	 */
	public String processRequest(String user, String pwdencode, String url, String type, String api, String requestBody,boolean isBulkUpload){

		String output = "";
		JSONObject json=new JSONObject();
		JSONObject json1=new JSONObject();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try
		{	
			// A null pwd or user header throws NullPointerException, which the catch below turns
			// into the 500 reply.
			String pwd=pwdencode.isEmpty() ? "" : Base64.decodeAsString(pwdencode);
			if(!user.isEmpty() && !pwd.isEmpty()) {			
				String result=validateUser(user, pwd, url);
				String apiURL=url+"/final/"+type;	

				if(result!=null && result.equalsIgnoreCase("success"))
				{
					if(client==null) {
						client = ClientBuilder.newClient();
					}
					if(url.startsWith("https:")) {
						doTheSsl();
					}
					System.out.println("API URL------>"+apiURL);
					// A null or unrecognised type matches no branch, leaving the reply as the
					// empty string.
					if(type!=null ) {
						if(type.equalsIgnoreCase("analytics") ){
							WebTarget webTarget = client.target(apiURL).path("/"+api)
									.queryParam("user", user).queryParam("pwd",pwd )
									.queryParam("url", url);			
							// Only a non-null blank body is sent as GET; a null or non-blank body
							// is POSTed as JSON. The JAX-RS client throws on a non-success status,
							// which also ends in the 500 reply.
							if(requestBody!=null && requestBody.trim().equals("")) {
								output = webTarget.request().get(String.class);
							}else{
								output = webTarget.request().post(Entity.entity(requestBody, MediaType.APPLICATION_JSON), String.class);
							}

						}else if(type.equalsIgnoreCase("miscservice")) {
							// Always a GET: the body is ignored and no url parameter is sent.
							WebTarget webTarget = client.target(apiURL).path("/"+api)
									.queryParam("user", user).queryParam("pwd",pwd );
							output = webTarget.request().get(String.class);

						}else if(type.equalsIgnoreCase("orchestration")) {
							if(isBulkUpload) {
								// A null result means fileName and fileType were just set, so the
								// else-if below then holds.
								String validationError=validateFile(requestBody);
								if(validationError!=null) {
									output=validationError;
								}
								else if (fileName != null && fileType != null) {
									// The CSV is read from this server's file system, and its
									// joined lines are posted to <api>/bulk with fileType=csv.
									String reqBody=readFile(fileName);

									WebTarget webTarget = client.target(apiURL).path("/"+api+"/bulk")
											.queryParam("user", user).queryParam("pwd",pwd ).queryParam("url", url).queryParam("fileType", fileType);
									output = webTarget.request().post(Entity.entity(reqBody, MediaType.APPLICATION_JSON), String.class);

								}
							}else {
								WebTarget webTarget = client.target(apiURL).path("/"+api)
										.queryParam("user", user).queryParam("pwd",pwd ).queryParam("url", url);
								output = webTarget.request().post(Entity.entity(requestBody, MediaType.APPLICATION_JSON), String.class);
							}
						}
					}

				}else {
					// Any login reply other than the two accepted paths lands here; the 401
					// appears only in the JSON body.
					json1.put("code",401);
					json1.put("error","Unauthorized user");		
					output= gson.toJson(json1);
				}
			}else{
				json1.put("Message","Username or password is not provided");		
				output= gson.toJson(json1);	
			}	
		} catch (Exception e) {
			// Any error while validating or forwarding the request
			json.put("code",500);
			json.put("error","Server Error");		
			output= gson.toJson(json);
			e.printStackTrace();
		}
		System.out.println("testOutput------->"+output);
		return output;
	}

	/**
	 * Succeeds when the login servlet's trimmed reply starts with /egm or equals the admin
	 * group-user page path. The one-argument URLEncoder.encode uses the platform default charset.
	 */
	public String validateUser(String user,String password,String url) {
		String codeMessage="";
		String cUrl = url + "/final/servlet/com.egurkha.LoginServlet?uname="+URLEncoder.encode(user)
		+"&upass="+URLEncoder.encode(password)+"&from=mobile";
		String content = fetchDataFromResource(cUrl);
		// Trimming is needed because fetchDataFromResource ends every line with a newline.
		if(content != null && (content.trim().startsWith("/egm") || content.trim().equals("/egm"))) {
			codeMessage="success";
		}
		else if(content != null && content.trim().equals("/final/admin/egGroupUserEntry.jsp")){
			codeMessage="success";
		}
		else{ 
			codeMessage="failure";
		}		
		return codeMessage;
	}

	/**
	 * Sends a plain GET and returns the body with a newline after each line. For https it calls
	 * doTheSsl first, then applies that client's SSL context and hostname verifier, so client must
	 * be non-null by then.
	 */
	public String fetchDataFromResource(String urlStr) {
        if(urlStr.startsWith("https:")) {
            doTheSsl();
        }
        StringBuffer buf = null;
        try {
        	HttpURLConnection conn = null;
			URL url = new URL(urlStr);

			conn = (HttpURLConnection) url.openConnection();
			if(urlStr.startsWith("https:")) {
				((HttpsURLConnection) conn).setSSLSocketFactory(client.getSslContext().getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(client.getHostnameVerifier());
			}
			conn.connect();
            BufferedReader dis = new BufferedReader(new InputStreamReader(
            		conn.getInputStream()));
            String inputLine = null;
            buf = new StringBuffer();
            while ((inputLine = dis.readLine()) != null) {
                buf.append(inputLine + "\n");
            }
            conn.disconnect();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (ConnectException ex) {
            ex.printStackTrace();
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (Exception ee) {
        	ee.printStackTrace();
        }
        // If opening or connecting fails, buf is still null and this throws NullPointerException,
        // which processRequest reports as the 500 reply. A failure partway through reading returns
        // the lines read so far.
        return buf.toString();
    }

	/**
	 * Bypass the SSL certificate for API requests.
	 * 
	 */
	public void doTheSsl() {
		try {
			TrustManager[] myTrustManagerArray={ 
					new MyX509TrustManager()  //force trust
			};
			// If setup throws, the trace is printed and client keeps its earlier value, possibly
			// null.
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, myTrustManagerArray, new SecureRandom());
			client = ClientBuilder.newBuilder()
					.sslContext(sslContext)
					.hostnameVerifier(new MyHostnameVerifier())
					.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a flat JSON body such as {"file":"/data/hosts.csv"}. Returns an error JSON string,
	 * or null once fileName names an existing .csv file and fileType is csv.
	 */
	public String validateFile(String requestBody) {

		JSONObject json=new JSONObject();		
		Gson gson = new GsonBuilder().create();
		
		if(!hasContent(requestBody)) {
			json.put("Error","Required CSV file");
			return gson.toJson(json);
		}
		
		// Text that Gson can't read as a map of strings, or that yields null or {}, is rejected
		// here.
		Map<String,String> reqBody= convertJsonToMap(requestBody);		
		if(reqBody==null || reqBody.size()==0) {
			json.put("Error","Invalid Request body");
			return gson.toJson(json);
		}
		
		String fileKey="";
		// Matching ignores case; if file and FILE both appear, whichever HashMap iteration yields
		// last wins.
		for(String bodyKey :reqBody.keySet()) {
			if(bodyKey.equalsIgnoreCase("file")) {
				fileKey=bodyKey;					
			}		
		}
		
		if(reqBody.containsKey(fileKey)) {
			fileName=reqBody.get(fileKey);
			// A JSON null value makes new File throw NullPointerException, ending in the 500
			// reply.
			File file = new File(fileName);
			if (!file.exists()) {
				System.err.println("Error : File does not exist");
				json.put("Error","File does not exist");
				return gson.toJson(json);
			}
			else {
				if(fileName!=null ){
					if(!fileName.toLowerCase().endsWith(".csv") ) {
						json.put("Error","Required CSV file");
						return gson.toJson(json);
					}
					else {
						fileType="csv";
					}
				}
			}
		}else {
			json.put("Error","Invalid Request body");		
			return gson.toJson(json);
		}		
	 return null;
	}

	public boolean hasContent(String requestBody) {		
		  if (requestBody == null || requestBody.isEmpty() || requestBody.trim().length()==0) 
		        return false;
		  
		  return true;
		
	}

	/**
	 * Returns null when Gson rejects the text or when the text is the literal null.
	 */
	private HashMap<String, String> convertJsonToMap(String json) {
		HashMap<String, String> map = null;
		try {
			Gson gson = new Gson();
			map = gson.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());

		}catch(JsonSyntaxException e) {			
			System.err.println("Error Parsing Req body");	
		}catch(Exception e) {
			System.err.println("Error Parsing Req body");	
		}
		return map;
	}
	
	/**
	 * Reads the file as UTF-8, drops a leading byte order mark, skips exactly empty lines and ends
	 * each kept line with FILE_CONTENT_SEP. Whitespace-only lines are kept.
	 */
	private String readFile(String fName){
		String line =null;
		BufferedReader br = null;
		InputStreamReader fstream = null;
		String output="";
		try{ 
			
			fstream = new InputStreamReader(new FileInputStream(fName),"UTF-8");
			br = new BufferedReader(fstream);
			line = br.readLine();
			// Strip the UTF-8 byte order mark
			if(line != null){
				char c[]=line.toCharArray();
				if(c.length != 0 && c[0]== 0xfeff ){
					line=line.substring(1);
				}
			}
			while(line != null){
				if(!line.equals("") && line.length() > 0) {
					output += line + FILE_CONTENT_SEP;         
				}
				line = br.readLine();
			}
		}catch(Exception e){
			System.out.println("File reading in non UTF-8 mode"+e);
			// The retry rereads the file from the start in the default charset without removing a
			// BOM, appending to output as it stands. If the retry also fails, whatever was
			// collected is returned.
			try{
				fstream = new InputStreamReader(new FileInputStream(fName));
				br = new BufferedReader(fstream);
				line = br.readLine();
				while(line != null){
					if(!line.equals("") && line.length() > 0) {
						output += line + FILE_CONTENT_SEP;	         
					}
					line = br.readLine();
				}		
			}catch(Exception excp){
				System.err.println("Problem while reading the file"+excp);
			}	
		}
		try{
			if(br != null) 
				br.close();
			if(fstream != null)
				fstream.close();
		}catch(Exception e){}
		return output;
	}

}
