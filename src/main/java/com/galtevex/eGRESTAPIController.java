/*
 * Exposes three POST endpoints that read the manager URL and credentials from the managerurl, user
 * and pwd headers and take the raw body as a string. Each endpoint hands everything to one
 * eGRESTAPIRoute and returns its JSON string unchanged. The bulk path and the two-segment path
 * both match three segments. JAX-RS picks the template with more literal characters, so
 * /orchestration/x/bulk reaches processBulkRequest.
 */
package com.galtevex;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
public class eGRESTAPIController {

	/**
	 * Object of eGRESTAPIRoute.java
	 */
	eGRESTAPIRoute restServiceRoute = new eGRESTAPIRoute();
	
	@POST
	@Path("/{type}/{api}")
	@Produces(MediaType.APPLICATION_JSON)
	public String processRequest(@HeaderParam("managerurl") String managerUrl ,@HeaderParam("user")String user,
			@HeaderParam("pwd") String pwd,String requestBody,@PathParam("type")String type,@PathParam("api")String api) 
	{ 	
		// Returns the response
		return restServiceRoute.processRequest(user, pwd, managerUrl, type, api, requestBody,false);
		
	}
	
	@POST
	@Path("/orchestration/{api}/bulk")
	@Produces(MediaType.APPLICATION_JSON)
	public String processBulkRequest(@PathParam("api")String api,@HeaderParam("managerurl") String managerUrl ,@HeaderParam("user")String user,
			@HeaderParam("pwd") String pwd,String requestBody)  
			{
				// Returns the response
				return restServiceRoute.processRequest(user, pwd, managerUrl, "orchestration", api, requestBody, true);
		}
	
	@POST
	@Path("/{type}/{api}/{api2}")
	@Produces(MediaType.APPLICATION_JSON)
	public String processRequest(@HeaderParam("managerurl") String managerUrl, @HeaderParam("user")String user,
			@HeaderParam("pwd") String pwd,String requestBody,@PathParam("type")String type,@PathParam("api")String api1,
			@PathParam("api2")String api2)  
	{
		// The two path segments are joined back into one API path, so /analytics/a/b forwards api
		// "a/b".
		String api=api1+"/"+api2;
		// Returns the response
		return restServiceRoute.processRequest(user, pwd, managerUrl, type, api, requestBody,false);
	}

}
