/*
 * Sets up the server for central administration. initialize creates the Central user, the
 * CentralAdministrators, CentralUsers and SimulationUsers groups and a matching ACL for each
 * group, but only when each is absent, so running it again adds no duplicates. It then calls
 * addDefaultLogicalServer, which asks wm.server.remote:serverList for the known servers and
 * registers a logical server named Default for the local one. Last, if a WmDesigner package folder
 * exists under the working directory, it removes the fitDistribution entries from that package's
 * manifest and deletes its ns/wm/designer/sim folder. The groups must exist before the ACLs,
 * because each ACL lists groups built earlier.
 */
package wm.administrator;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Works only through static methods; the single instance built in the static block carries no
 * state.
 */
public final class admin
{
    /**
     * Shared instance, assigned once in the static initializer at the end of the class.
     */
    static final admin _instance;
    
    /**
     * Factory and cast helpers for this class; neither touches any server state.
     */
    static admin _newInstance() {
        return new admin();
    }
    
    static admin _cast(final Object o) {
        return (admin)o;
    }
    
    /**
     * Each lookup-then-create step is skipped when the user, group or ACL already exists, so
     * repeated runs leave existing ones untouched, including their members and passwords. Any
     * creation failure is rethrown as a ServiceException and stops the later steps; failures in
     * the package cleanup at the end are only printed.
     */
    public static final void initialize(final IData pipeline) throws ServiceException {
    	final String adminGroup = "CentralAdministrators";
    	final String userGroup = "CentralUsers";
    	final String simUserGroup = "SimulationUsers";
    	final String adminUser = "Central";
    	// a random password: no one can log on as the central admin user until an administrator sets one
    	final String defaultPassword = new BigInteger(130, new SecureRandom()).toString(32);
        final String packge="packages";
    	final String packageName="WmDesigner";
       
 	   //create a default remote admin user and group
        User uAdmin = UserManager.getUser(adminUser);
        if(uAdmin==null){
        	try {
	   			uAdmin = UserManager.addUser(adminUser);
	           // The password is set only when the user is created here; an existing user keeps
	           // its own.
	           uAdmin.setPassword(defaultPassword);
	        } catch (Exception e) {
	           throw new ServiceException(e);
	        }
        }
        Group gAdmin = UserManager.getGroup(adminGroup);        
        if (gAdmin == null) {
        	try {
        		 gAdmin = UserManager.addGroup(adminGroup);
        		 // The Central user joins the group only when the group is new; if the group
        		 // already exists, its membership is left as it is.
        		 gAdmin.add(uAdmin);
	        } catch (Exception e) {
	           throw new ServiceException(e);
	        }
        }

        Group gUser = UserManager.getGroup(userGroup);
        if (gUser == null) {
   	        try {
            	gUser = UserManager.addGroup(userGroup);
  	        } catch (Exception e) {
	           throw new ServiceException(e);
	        } 
        }
        
        Group gSimUser = UserManager.getGroup(simUserGroup);
        if (gSimUser == null) {
   	        try {
            	gSimUser = UserManager.addGroup(simUserGroup);
  	        } catch (Exception e) {
	           throw new ServiceException(e);
	        } 
        }        
        // The built-in Administrators group is put into each ACL below, so the default
        // administrators keep access alongside the new groups.
        final Group gDefAdmin = UserManager.getGroup("Administrators");
        ACLGroup agAdmin = ACLManager.getGroup(adminGroup);
        if (agAdmin == null) {
  	        try {
	            agAdmin = ACLManager.addGroup(adminGroup, new Group[] { gDefAdmin, gAdmin }, null);
  	        }
	        catch (Exception e) {
	           throw new ServiceException(e);
	        }
        }
        ACLGroup agUser = ACLManager.getGroup(userGroup);
        if (agUser == null) {
  	        try {
  	        	// The CentralUsers ACL admits the default admins, the central admins and the
  	        	// central users; the simulation ACL below uses SimulationUsers in place of
  	        	// CentralUsers.
  	        	agUser = ACLManager.addGroup(userGroup, new Group[] { gDefAdmin, gAdmin, gUser }, null);
  	        }
	        catch (Exception e) {
	           throw new ServiceException(e);
	        }
        }
        ACLGroup simAgUser = ACLManager.getGroup(simUserGroup);
        if (simAgUser == null) {
  	        try {
  	        	simAgUser = ACLManager.addGroup(simUserGroup, new Group[] { gDefAdmin, gAdmin, gSimUser }, null);
  	        }
	        catch (Exception e) {
	           throw new ServiceException(e);
	        }
        }        
        //by default add/create the default logical server "Default"
        addDefaultLogicalServer(pipeline);
        // delete the simulation fitting references from manifest and ns folder
              
        try {
        	// The package folder is resolved relative to the current working directory, as
        	// <cwd>/packages/WmDesigner.
        	String currentPath=new java.io.File(".").getCanonicalPath();
        	String path=currentPath+File.separator + packge + File.separator+packageName;
        	File f=new File(path);
        	if(f.exists()){
        		// Manifest cleanup runs before the folder deletion; each needs only the path and
        		// does nothing when its target is missing.
        		deleteSimFitDistributionReference(path);
        		deleteSimReferenceFromNsFolder(path);
        	}
        	

        }
        catch(Exception e){
        	// Cleanup problems are logged and swallowed, so initialize still completes once the
        	// accounts and ACLs are in place.
        	e.printStackTrace();	
        }
       
         
    }
    
    
    /**
     * Reads the server list and, when a 'local' entry is present under 'servers', invokes
     * wm.administrator.user:addLogicalServer with name Default, description localhost, type IS and
     * physical server local. A failure of the serverList call becomes a RuntimeException, which
     * the outer catch then wraps in a ServiceException.
     */
    public static final void addDefaultLogicalServer(final IData pipeline) throws ServiceException {
    	 IDataCursor cDescriptor = null;
    	 IDataCursor tmpc=null;
         try {
        	   IData descriptorData = IDataFactory.create();
               cDescriptor = descriptorData.getCursor();
      try{
        	 descriptorData =Service.doInvoke(NSName.create("wm.server.remote:serverList"), descriptorData);
      }catch(ServiceException e){
            e.printStackTrace();		
            throw new RuntimeException("Could not get remote servers " + e.getMessage(), e);
         }
         // doInvoke returns a new IData, so the cursor opened on the input is dropped and a fresh
         // one is taken on the output.
         cDescriptor.destroy();
         cDescriptor = descriptorData.getCursor();
			while (cDescriptor.hasMoreData()) {
				cDescriptor.next();
				if (cDescriptor.first("servers")) {
					Values servers = (Values) cDescriptor.getValue();
					Values local =(Values) servers.get("local");
					if(local!=null){
						 IData tmpPipe = IDataFactory.create();
						 // Any cursor from an earlier pass is released before a new pipeline is
						 // built, so only one is open at a time and the finally block frees the
						 // last.
						 if (tmpc != null) tmpc.destroy();
						 tmpc=tmpPipe.getCursor();
						 tmpc.insertAfter("name", "Default");
						 tmpc.insertAfter("description","localhost");
						 tmpc.insertAfter("type","IS");
						 tmpc.insertAfter("physicalServer","local");
						 //Adds a Logical Server for the local administered IS
					     Service.doInvoke(NSName.create("wm.administrator.user:addLogicalServer"), tmpPipe);
					}
				}
			}
            }
            catch (Exception e) {
               e.printStackTrace();
               throw new ServiceException(e);
            }
               finally {
                  if (cDescriptor != null) {
                      cDescriptor.destroy();
                   }
                  if (tmpc != null) {
                      tmpc.destroy();
                   }
            }
    }
    /**
     * Removes the package's ns/wm/designer/sim folder and everything in it, if the folder is
     * present.
     */
    public static final void deleteSimReferenceFromNsFolder(String path){
    	String ns="ns";
    	String wmFolder="wm";
    	String designer="designer";
    	String sim="sim";
       
        
    	String simFolder=path+File.separator+ns+File.separator+wmFolder+File.separator+designer+File.separator+sim;
    	File file=new File(simFolder);
    	if(file.exists()){
    		 deleteFolder(file);
    	}
    	
    }
    /**
     * Works depth-first: the contents go first, because File.delete fails on a non-empty
     * directory, and then the folder itself. The result of each delete is ignored.
     */
    public static void deleteFolder(File file){

    	for (File subFile : file.listFiles()) {
    		if(subFile.isDirectory()) {
    			deleteFolder(subFile);
    		}
    		else {
    			subFile.delete();
    		}
    	}
    	file.delete();
    }
 
    /**
     * Rewrites the package manifest without any line that mentions either the fitDistribution init
     * or shutdown service; the other lines keep their order. I/O failures are printed, and the
     * method then returns without rethrowing.
     */
    public static final void deleteSimFitDistributionReference(String path){  	  
        List<String> manifestXMLData = new ArrayList<String>();
        String deleteLine1 = "wm.designer.sim.fitDistribution:init";
        String deleteLine2 = "wm.designer.sim.fitDistribution:shutdown";
        String manifestFile="manifest.v3";

        BufferedReader reader = null;
        PrintWriter pw = null;
    	String manifestPath=path+File.separator +manifestFile;
    	File f=new File(manifestPath);
		if( f.exists() ) {
			try {

			    reader = new BufferedReader(new FileReader(manifestPath));

			    String line = reader.readLine();
			    while (line != null) {
			    	// A matching line is dropped by doing nothing, so a line naming
			    	// wm.designer.sim.fitDistribution:init is never copied.
			    	if(line.contains(deleteLine1)||line.contains(deleteLine2)){
			    		
			    	}
			    	else{
			    		manifestXMLData.add(line);
			    	}
			    	line = reader.readLine();
			    }


			    // The whole file is held in memory before writing, because the PrintWriter
			    // truncates the same path when it opens it.
			    if (reader != null) reader.close();
			    
			    pw = new PrintWriter(manifestPath);
			    for(String entry : manifestXMLData){
			    	pw.println(entry);
			    }
			   pw.flush();
			    
			} catch ( IOException ioe ) {
			    ioe.printStackTrace();
			} finally {
			   // Close the reader and the writer regardless of what happens...
			    if (pw != null) pw.close();
			    try { if (reader != null) reader.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			
 		
		}
 		
 	
    }
    static {
        _instance = new admin();
    }
}
