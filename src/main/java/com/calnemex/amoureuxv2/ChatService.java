/*
 * Runs an Android started service that opens an XMPP chat connection, logs in with stored
 * credentials and keeps incoming chat messages in static collections on AmoureuxAndroidActivity.
 * Each start first reads the online roster from the existing shared connection when an earlier
 * login succeeded, then launches ConnectWork, which replaces that connection on a worker thread
 * and, back on the main thread, logs in, registers a chat listener, announces presence and fills
 * the roster lists. Incoming messages go from MessageListener into saveMessage, which groups them
 * per conversation, and then to a REFRESH broadcast naming the sender. The static connected flag
 * and AmoureuxAndroidActivity.xmpp are shared by every instance of the service.
 */
package com.calnemex.amoureuxv2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calnemex.amoureuxv2.webservices.WebServiceFiche;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class ChatService extends Service {
	private static final String SERVER_HOST = "chat.service.example";
	private static final int SERVER_PORT = 5222;
	/**
	 * Becomes true only after a successful login in onPostExecute and false when no stored login
	 * or password exists; being static, it outlives the service instance and tells the next
	 * initConnection whether the old connection's roster can be read.
	 */
	private static boolean connected = false;
	PacketListener packetListener;
	/**
	 * Holds the last profile fetched by saveMessage or MessageListener and is overwritten on each
	 * fetch.
	 */
	private Profil profil;
	public Roster roster;
	private Handler handler;
	
	@Override
	public void onCreate() {
		Log.d("Chat // ChatService ","onCreate");
		super.onCreate();
		packetListener = new MessageListener();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("CHAT // ChatService ","onStartCommand");
		initConnection();
		// Assigned after the task starts; this works because onPostExecute also runs on the main
		// thread and so cannot run until onStartCommand has returned.
		handler = new Handler();
		// If the process is killed, the system will not recreate the service until something
		// starts it again.
		return Service.START_NOT_STICKY;
	}
	
    @Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only used through startService.
		return null;
    }
	private void initConnection()
    {
    	Log.d("Chat // ChatService ","initConnection");
    	if(connected && AmoureuxAndroidActivity.xmpp != null) {
    		if(AmoureuxAndroidActivity.xmpp.isConnected()){
    			Log.d("Chat // ChatService ","initConnection - connected");
    			try{
    				Roster r = AmoureuxAndroidActivity.xmpp.getRoster();
    				Collection<RosterEntry> entries = r.getEntries();
	    			Iterator<RosterEntry> i = entries.iterator();
	    			while (i.hasNext()) {
	    			    RosterEntry ent = i.next();
	    			    Presence p = r.getPresence(ent.getUser().toString());
	    			    if(p!=null) {
	    			    	// Only entries whose presence string equals "available" are recorded,
	    			    	// as the numeric id taken from the JID.
	    			    	if (p.toString().equals("available")) {
	    			    		AmoureuxAndroidActivity.roster_online.add(getUserId(ent.getUser().toString()));
	    			    	}
	    			    }
	        		}
    			}catch (Exception e) {
    				Log.w("Chat service ","ChatService Exception : "+e.getMessage());
    				// Failures are reported to the analytics tracker and do not stop the
    				// reconnection below.
    				AmoureuxApplication.mGaTracker.sendException("ChatService initConnection "+e.getMessage(), false);
    			}
    		}
    	}
    	// Started once the current connection has been read, so that it is not replaced meanwhile.
    	new ConnectWork().execute();
    }
	
	/**
	 * Returns the run of digits at the very start of jid: "1234@host/res" gives "1234", while a
	 * JID starting with a letter gives an empty string, because the second scan restarts at index
	 * 0. The first scan only writes a log line for each leading non-digit. An empty jid throws at
	 * the first charAt.
	 */
	private String getUserId(String jid) {
		StringBuffer resu = new StringBuffer();
		int strlen = jid.length();
		int i = 0;
		while(!Character.isDigit(jid.charAt(i)) && i<(strlen)) {
    		Log.w("ChatDebug","ChatService - Excedent de capaciter");
        	i+=1;
        }
		i = 0;
        while(Character.isDigit(jid.charAt(i)) && i<(strlen)) {
        	resu.append(jid.charAt(i));
        	i+=1;
        }
		return resu.toString();
	}
    private class ConnectWork extends AsyncTask<Void, Void, Void> {
    	@Override
        protected void onPreExecute() {
        }
    	@Override
		protected Void doInBackground(Void... arg0) {
    		Log.d("Chat // ConnectWork ","doInBackground");
	        try {
	        	// A connection still open from an earlier start is closed before it is replaced.
	        	if (AmoureuxAndroidActivity.xmpp != null) {
	        		AmoureuxAndroidActivity.xmpp.disconnect();
	        	}
	        	// Port 5222 is the standard XMPP client port; the truststore type BKS is the
	        	// Bouncy Castle keystore format used on Android.
	        	ConnectionConfiguration config =  new ConnectionConfiguration( SERVER_HOST, SERVER_PORT,"node.service.example");
	        	config.setTruststoreType("BKS");
	        	AmoureuxAndroidActivity.xmpp = new XMPPConnection(config);
	        	AmoureuxAndroidActivity.xmpp.connect();
	        	// Registers PLAIN at preference index 0 after connect and before the login done in
	        	// onPostExecute.
	        	SASLAuthentication.supportSASLMechanism("PLAIN", 0);
	        }catch(XMPPException e) {
	        	AmoureuxApplication.mGaTracker.sendException("ChatService XMPPException "+e.getMessage() , false);
	        }catch(IllegalStateException ise) {
	        	AmoureuxApplication.mGaTracker.sendException("ChatService IllegalStateException do "+ise.getMessage() , false);
	        }catch (Exception e) {
	        	AmoureuxApplication.mGaTracker.sendException("ChatService Exception "+e.getMessage() , false);
			}
	        return null;
		}
    	@Override
    	protected void onPostExecute(Void params) {
    		Log.d("Chat // ConnectWork ","onPostExecute");
            // The "PREFERENCE" file is also where EcranChangerPassword stores a changed password,
            // so a later reconnect uses the new one.
            SharedPreferences sp = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            if(sp!=null &&AmoureuxAndroidActivity.xmpp.isConnected())
        	{
        		String login =  sp.getString("login",null);
        		String mdp =  sp.getString("password",null);
        		if(login != null && mdp != null){
        			try {
						AmoureuxAndroidActivity.xmpp.login(login, mdp);
						connected=true;
					} catch (XMPPException e) {
						e.printStackTrace();
					}catch (Exception e) {
						// Other login failures reach Crashlytics only when they carry no message;
						// all others are dropped.
						if(e.getMessage()==null){
							Crashlytics.logException(e);
						}
					}
        		}else{
        			// When the connection is not up, this block is skipped and connected keeps its
        			// earlier value.
        			connected=false;
        		}
        	}
            if (connected){
  	    		 Log.d("Chat ","connected");
  		    	PacketFilter filter;
  		    	try {
  					// The filter passes only chat-type messages to the listener.
  					filter = new MessageTypeFilter(Message.Type.chat);
  					AmoureuxAndroidActivity.xmpp.addPacketListener(new MessageListener(), filter);
					Presence presence = new Presence(Presence.Type.available);
  					AmoureuxAndroidActivity.xmpp.sendPacket(presence);
					Log.d("Chat ","connected2");
					Roster r = AmoureuxAndroidActivity.xmpp.getRoster();
					if (r != null) {
		    			Collection<RosterEntry> entries = r.getEntries();
		    			Iterator<RosterEntry> i = entries.iterator();
		    			while (i.hasNext()) {
		    			    RosterEntry ent = i.next();
		    			    Presence p = r.getPresence(ent.getUser().toString());
		    			    if(p!=null) {
		    			    	if (p.toString().equals("available")) {
		    			    		AmoureuxAndroidActivity.roster_online.add(getUserId(ent.getUser().toString()));
		    			    	}
		    			    }
		        			// Every roster entry goes into roster; entries that are also online
		        			// were added to roster_online just above.
		        			AmoureuxAndroidActivity.roster.add(getUserId(ent.getUser().toString()));
		        		}
					}
  				} catch (IllegalStateException ise) {
  					Log.d("Chat ","exception");
  					Toast.makeText(getApplicationContext(),R.string.chat_connexion_impossible, Toast.LENGTH_SHORT).show();
  					AmoureuxApplication.mGaTracker.sendException("ChatService IllegalStateException post "+ise.getMessage() , false);
				}catch (Exception e) {
					Log.d("Chat ","exception");
					Toast.makeText(getApplicationContext(),R.string.chat_connexion_impossible, Toast.LENGTH_SHORT).show();
					AmoureuxApplication.mGaTracker.sendException("ChatService Exception post "+e.getMessage() , false);
				}
            }else{
            	 Log.d("Chat ","not connected");
            	 // Posting through the handler shows the toast on the main thread.
            	 handler.post(new Runnable() {
            	       @Override
            	       public void run() {
            	    	   Toast.makeText(getApplicationContext(),R.string.chat_connexion_impossible, Toast.LENGTH_SHORT).show();
            	       }
            	    });

            }          
    	}
	}
    
    /**
     * Creates the conversation list on its first message. When the sender is new, it counts the
     * sender and fetches their profile through WebServiceFiche on the caller's thread. It then
     * appends the triple [sender id, first name, text]. For example, a first "salut" from "42"
     * creates hmListChat["42"] and appends ["42", <first_name>, "salut"].
     */
    public void saveMessage(String idConvers, String idSender, String texte){
    	Log.d("Chat // ChatService ","saveMessage");
    	//ajoute une conversation si non crée
    	if(AmoureuxAndroidActivity.hmListChat.get(idConvers)==null)
    	{
    		AmoureuxAndroidActivity.hmListChat.put(idConvers, new ArrayList<ArrayList>());
    	}
    	//ajoute le profil si non crée
    	if(AmoureuxAndroidActivity.chat_profils.get(idSender)==null)
    	{
    		AmoureuxAndroidActivity.chat_count+=1;
    		WebServiceFiche wsf = new WebServiceFiche(idSender);
    		profil = wsf.getProfil();
    		AmoureuxAndroidActivity.chat_profils.put(idSender, profil);
    	}
    	
    	String nameSender = AmoureuxAndroidActivity.chat_profils.get(idSender).getChamp("first_name");
    	
    	//Ajoute le message à la conversation
		ArrayList<String> aMessComplet = new ArrayList<String>();
		// The positions are fixed: 0 is the sender id, 1 the first name and 2 the text.
		aMessComplet.add(0,idSender);
		aMessComplet.add(1, nameSender);
		aMessComplet.add(2, texte);
		AmoureuxAndroidActivity.hmListChat.get(idConvers).add(aMessComplet);
    }
    //************************    Listener Message recu   *************************************************//
    private class MessageListener implements PacketListener{
	    String fromName = null;
        String fromId = null;
        String messageTexte = null;
        @Override
		public void processPacket(Packet packet) {
        	final Message message = (Message) packet; 
        	Log.d("Chat", "processPacket ");
        	//si Message
            if (message.getBody() != null){ 
            	Log.d("Chat", "processPacket - message " + message);
              fromName = StringUtils.parseBareAddress(message.getFrom());  
              // "42@host/phone" becomes the bare "42@host" and then "42", which serves as both
              // conversation and sender id.
              fromId = fromName.split("@")[0];
              messageTexte = message.getBody();         
              //ajoute conversation+notification
              saveMessage(fromId,fromId,messageTexte);
              // A new sender's first message also increments chat_count inside saveMessage, so the
              // count rises by two for it.
              AmoureuxAndroidActivity.chat_count+=1;
              // The profile is fetched again for every message, on the thread that delivers the
              // packet.
              WebServiceFiche wsf = new WebServiceFiche(fromId);
              profil = wsf.getProfil();
              // Receivers registered for this action get the sender's id as the "chatId" extra.
              Intent i = new Intent("com.calnemex.amoureuxv2.REFRESH");
              i.putExtra("chatId", fromId);
              sendBroadcast(i);
            } 
        }
    }
    @Override
    public void onDestroy() {
    	try{
    		// Any exception is swallowed, including one raised when no connection was ever
    		// created.
    		AmoureuxAndroidActivity.xmpp.disconnect();
    	}catch (Exception e) {
    	}
    }
}
