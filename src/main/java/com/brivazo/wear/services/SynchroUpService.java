/*
 * Runs a synchronization upload on the IntentService worker thread: it asks the server which
 * profile files it lacks, uploads each one as multipart form data, posts the profile JSON, and
 * then, unless a forced sync was requested, gives back the token. Each server step is an HTTPS
 * form POST whose reply must parse as JSON with Code 1. A null reply or a different code triggers
 * a ten-second countdown, and the analysis, profile and token steps are then retried. Progress and
 * outcome reach the UI only as local broadcasts on one action, told apart by the status extra: 777
 * for messages with progress, 888 when done, 999 for a mode change and 111 to re-initialise
 * controls.
 */
package com.brivazo.wear.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each intent is handled in sequence on the single worker thread IntentService provides, so the
 * Thread.sleep calls below block only that thread and not the UI.
 */
public class SynchroUpService extends IntentService {


	public static final Logger LOGGER = LoggerFactory.getLogger(SynchroUpService.class);

	public SynchroUpService(String name) {
		super(name);
	}

	/**
	 * Android instantiates a service declared in the manifest through its public no-argument
	 * constructor, so this is the one used when the service is started with an intent.
	 */
	public SynchroUpService() {
		super ("SynchroUpService") ;
	}

	/***
	 * Gestion du BroadCast
	 */
	private LocalBroadcastManager mBroadcaster;
	private Context context;
	/**
	 * The broadcaster and context stored here are not read by the methods below, which take their
	 * broadcast manager from getApplicationContext instead.
	 */
	public SynchroUpService(Context context) {
		super ("SynchroUpService") ;
		mBroadcaster = LocalBroadcastManager.getInstance(context);
		this.context= context;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent carries every input: credentials, sync profile id (-1 when absent), device
		// id, the profile JSON text, and two flags that control the closing steps.
		String loginT = intent.getStringExtra("Login");
		String pwdT = intent.getStringExtra("Mdp");
		Integer userProfilT = intent.getIntExtra("IDProfilSynchro", -1);
		String idmaterielT = intent.getStringExtra("IDMateriel");
		boolean forcerSynchro = intent.getBooleanExtra("forceSync", false)  ;
		boolean enCoursMaj = intent.getBooleanExtra("changerMode", false)  ;

		try {

			JSONObject profilToSend = null ;

			/**
			 * On vérifie si des fichiers doivent êtres transmis
			 */
			boolean erreur = false ;
			do {
				try {
					// The profile JSON is re-parsed from the intent on each pass of the analysis
					// loop, and the same object is later sent by SendProfil.
					profilToSend = new JSONObject(intent.getStringExtra("Json"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendMessage(this.getString(R.string.verifierFichierATransmettre), 0, 0)  ;
				// A null result means the request, transport or JSON parsing failed; the else
				// branch handles it the same way as a reply whose Code is not 1.
				JSONObject obj = ObtenirFichiersManquants(loginT, pwdT, userProfilT, profilToSend) ; 
				// getInt throws JSONException when the reply has no Code key, and that jumps to
				// the outer catch, which ends the whole run without sending the completion
				// broadcast.
				if(obj != null && obj.getInt("Code") == 1) {
					erreur = false ;
					/**
					 * on transmet les fichieres si nécessaire
					 */
					if(obj.has("FilesToTransfert")) {
						JSONArray jsonArr = obj.getJSONArray("FilesToTransfert");
						if(jsonArr.length() > 0) {	
							// The file count is sent as the progress maximum, so the per-file
							// messages below report i out of that count.
							sendMessage(this.getString(R.string.FichierATransmettre), 0, jsonArr.length())  ;
							/***
							 * Récuperer tout les fichiers manquants pour les uploader
							 */
							boolean erreurTransfert = false ;
							for (int i = 0; i < jsonArr.length(); i++) 
							{
								/**
								 * Préparer le chemin du fichier
								 */
								String fichierPath  = Singleton.RecalculerChemin(jsonArr.getJSONObject(i).getString("PATH")) ;
								/***
								 * Envoyer le nouveau pictogramme au nuage
								 */
								sendMessage(this.getString(R.string.TransfertDuFichier) +" \n" + fichierPath.substring(fichierPath.lastIndexOf("/")+1), i, jsonArr.length())  ;
								try {
									// Any status other than 200 counts as a failure, including the
									// 0 that uploadFile returns when an exception stops it before
									// a response code is read.
									int result = uploadFile(loginT, pwdT, fichierPath);
									if (result != 200) {
										erreurTransfert = true ;
									}
								}catch(Exception e) {
									erreurTransfert = true ;
								}
							}
							/***
							 * Si erreur de web service on attend 10 secondes
							 */
							if (erreurTransfert) {
								// A failed upload only adds the countdown; erreur stays false, so
								// the loop ends and the run goes on to send the profile.
								waitError(this.getString(R.string.ErreurTransmission), 10 )  ;
							} else {
								sendMessage(this.getString(R.string.FichiersTransmis), jsonArr.length(), jsonArr.length() )  ;
							}
						} 
					} else {
						sendMessage(this.getString(R.string.AucunFichierATransmettre), 0, 0)  ;
					}
				} else {
					try {
						// The countdown is wrapped in its own try so that a failure there cannot
						// skip setting erreur and the retry that follows.
						waitError(this.getString(R.string.ErreurPendantAnalyse), 10 )  ;
					}catch(Exception e) {}
					erreur = true ;
				}
			} while (erreur) ;

			/**
			 * On envoie le profil sous forme de texte
			 */
			erreur = false ;
			sendMessage(this.getString(R.string.TransmissionDonnees), 0, 0)  ;
			// SendProfil is retried, with a ten-second countdown between attempts, until the
			// server replies with Code 1.
			do {
				JSONObject obj = SendProfil(loginT, pwdT, userProfilT, profilToSend) ;
				if(obj != null && obj.getInt("Code") == 1) {
					erreur = false ;
				} else {
					waitError(this.getString(R.string.ErreurPendantMiseAJour), 10 )  ;
					erreur = true ;
				}
			} while(erreur) ;
			sendMessage(this.getString(R.string.SynchronisationTerminee), 0, 0)  ;
			try {Thread.sleep(1000);} catch(Exception e) {}
			/**
			 * On rend le jeton
			 */
			if (!forcerSynchro) {
				erreur = false ;
				sendMessage(this.getString(R.string.DemandeRestitutionJeton), 0, 0)  ;
				do {
					JSONObject obj = RendreJeton(loginT, pwdT, userProfilT, idmaterielT) ;
					if(obj != null && obj.getInt("Code") == 1) {
						erreur = false ;
					} else {
						waitError(this.getString(R.string.ErreurRestitutionJeton), 10 )  ;
						erreur = true ;
					}
				}while(erreur) ;
				sendMessage(this.getString(R.string.JetonRestitue), 0, 0)  ;
				// The mode-change broadcast (status 999) is sent only after the token has been
				// returned, and only when the intent set changerMode.
				if (enCoursMaj) {
					sendsurChangerModeUtilisateur();
				}
				try {
					sendsurInitialiserControles() ;
				}catch (Exception e){}
			}
			/**
			 * Mettre à jour l'affichage
			 */

			sendSynchroWebOK() ;

		} 
		catch (JSONException e) {
			// Only a JSONException from reading a reply field reaches this point, and it ends the
			// run silently for listeners: no 888 broadcast is sent.
			e.printStackTrace();
		}
	}

	/**
	 * Counts down in one-second steps, rebroadcasting the message with progress i of maxTemps.
	 * With maxTemps 10, progress runs from 0 to 9 over about ten seconds.
	 */
	void waitError(String message, int maxTemps ) {
		for(int i = 0 ; i < maxTemps ; i++) {
			sendMessage(message , i, maxTemps )  ;
			try {Thread.sleep(1000);} catch(Exception e) {}
		}
	}

	/**
	 * Récuperer la liste des fichiers ajoutés aux profils mais qui ne sont pas sur le nuage
	 */
	private JSONObject ObtenirFichiersManquants(String loginT,String pwdT, Integer userProfilT, JSONObject jsonT) {
		/*** on lance la requetes ***/
		HashMap<String,String> param = new HashMap<String, String>();
		// The four fields are form-encoded by Singleton.getPostDataString and written as the POST
		// body.
		param.put("login", loginT);
		param.put("psw", pwdT);
		param.put("IDProfilSynchro", Integer.toString(userProfilT));
		param.put("json", jsonT.toString());

		try {
			// The host comes from MobileApplicationContext at each call, so a change to the
			// configured sync site takes effect on the next request.
			String lien = "https://"+MobileApplicationContext.getInstance().getWebSiteSynchro() + '/' + "GetFilesToUpload.php";			
			URL url = new URL(lien);
			HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			conn.setHostnameVerifier(hostnameVerifier);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Redirects are not followed, so a 3xx answer counts as non-200 and ends in the error
			// path below.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(Singleton.getPostDataString(param));
			writer.flush();
			writer.close();
			os.close();
			String content = "";
			// Reading the response code completes the request. Any status other than 200 sets the
			// text "Erreur !", which fails JSON parsing, so the method returns null.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// readLine drops line breaks, so a reply spread over several lines is joined into
				// one string before parsing, which does not affect JSON.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				content = sb.toString() ;
			} else {
				content = "Erreur !" ;
			}
			conn.disconnect();
			System.out.println(content);
			/**
			 * Récuperer la réponse
			 */
			JSONObject jsonResponse = new JSONObject(content) ;
			return jsonResponse ;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null ;
	}



	/**
	 * Envoie un fichier au serveur en multipart/form-data et retourne le code de réponse HTTP
	 */

	public int uploadFile(String login, String psw,String filename) {
		int result = 0;
		File file = new File(filename);
		String response = "";
		FileInputStream myFile = null;
		try {
			myFile = new FileInputStream(file);
			URL url = new URL("https://"+MobileApplicationContext.getInstance().getWebSiteSynchro() + "/" + "upload2.php");
			HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			// The boundary must match the one declared in Content-Type. Each part opens with "--"
			// plus the boundary, and the body closes with "--" plus the boundary plus "--".
			String boundary = "*****";
			String CRLF = "\r\n";
			conn.setHostnameVerifier(hostnameVerifier);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary + ";charset=utf-8");
			// The full local path is also sent as a request header, alongside the filename given
			// in the Content-Disposition line.
			conn.setRequestProperty("uploaded_file", filename);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// importants to respect "--" before boundary
			dos.writeBytes("--" + boundary + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"fileToUpload\";filename=\"" + filename + "\"" + CRLF);
			dos.writeBytes(CRLF);
			// Chunk size is taken from available(), capped at 1 MiB. For a 2.5 MiB file the buffer
			// is 1,048,576 bytes and the copy loop sends 1 MiB, 1 MiB and then 0.5 MiB.
			int bytes_available = myFile.available();
			int max_buffer_size = 1024 * 1024;
			int bufferSize = Math.min(bytes_available, max_buffer_size);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = myFile.read(buffer, 0, bufferSize);
			// The loop stops when available() drops to 0, because read with length 0 returns 0. An
			// empty file therefore yields an empty file part.
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bytes_available = myFile.available();
				bufferSize = Math.min(bytes_available, max_buffer_size);
				bytesRead = myFile.read(buffer, 0, bufferSize);
			}
			dos.writeBytes(CRLF);
			dos.writeBytes("--" + boundary + CRLF);	 
			dos.writeBytes("Content-Disposition: form-data; name=\"login\"" + CRLF);
			dos.writeBytes(CRLF);
			// Text fields are encoded as UTF-8 rather than written with writeBytes, which keeps
			// only the low byte of each char. limit marks how many of the backing array's bytes
			// are real data.
			ByteBuffer text = Charset.forName("UTF-8").encode(login);
			dos.write(text.array(), 0, text.limit());		
			dos.writeBytes(CRLF);
			dos.writeBytes("--" + boundary + CRLF);
			dos.writeBytes("Content-Disposition: form-data; name=\"psw\"" + CRLF);
			dos.writeBytes(CRLF);
			text = Charset.forName("UTF-8").encode(psw);
			dos.write(text.array(), 0, text.limit());		
			dos.writeBytes(CRLF);
			dos.writeBytes("--" + boundary + "--" + CRLF);

			// The status is captured before the body is read. The later read and logging do not
			// change what the method returns.
			result = conn.getResponseCode();
			Log.i("","Server Response is: " + conn.getResponseMessage() + ": " + result);

			

			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				response = builder.toString();
			} else {
				response = "Erreur !";
			}
			System.out.println(response);
			
			// The file stream is closed here on success and again in finally, which also covers
			// the exception paths.
			myFile.close();
			dos.flush();
			dos.close();
			conn.disconnect();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (myFile != null) {
				try {
					myFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;

	}


	/**
	 * Transmission du profil sous forme Json
	 */
	protected JSONObject SendProfil(String loginT,String pwdT, Integer userProfilT, JSONObject jsonT) {
		/*** on lance la requetes ***/
		HashMap<String,String> param = new HashMap<String, String>();
		param.put("login", loginT);
		param.put("psw", pwdT);
		param.put("IDProfilSynchro", Integer.toString(userProfilT));
		param.put("json", jsonT.toString());

		try {
			String lien = "https://"+MobileApplicationContext.getInstance().getWebSiteSynchro() + '/' + "SendData.php";			
			URL url = new URL(lien);
			HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			conn.setHostnameVerifier(hostnameVerifier);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(Singleton.getPostDataString(param));
			writer.flush();
			writer.close();
			os.close();
			String content = "";
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				content = sb.toString() ;
			} else {
				content = "Erreur !" ;
			}
			conn.disconnect();
			System.out.println(content);
			/**
			 * Récuperer la réponse
			 */
			JSONObject jsonResponse = new JSONObject(content) ;
			return jsonResponse ;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null ;
	}


	/***
	 * Rendre le jeton
	 */
	protected JSONObject RendreJeton(String loginT,String pwdT, Integer userProfilT, String idmaterielT) {
		/*** on lance la requetes ***/
		HashMap<String,String> param = new HashMap<String, String>();
		param.put("login", loginT);
		param.put("psw", pwdT);
		param.put("IDProfil", Integer.toString(userProfilT));
		param.put("IDMateriel", idmaterielT);

		try {
			String lien = "https://"+MobileApplicationContext.getInstance().getWebSiteSynchro() + '/' + "GetUserMode.php";			
			URL url = new URL(lien);
			HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			conn.setHostnameVerifier(hostnameVerifier);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(Singleton.getPostDataString(param));
			writer.flush();
			writer.close();
			os.close();
			String content = "";
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				content = sb.toString() ;
			} else {
				content = "Erreur !" ;
			}
			conn.disconnect();
			System.out.println(content);
			/**
			 * Récuperer la réponse
			 */
			JSONObject jsonResponse = new JSONObject(content) ;
			return jsonResponse ;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null ;
	}

	/***
	 * Envoie de notification 
	 */
	void sendMessage(String message, int progess, int max) {
		Intent intent = new Intent("com.brivazo.synchronization.web.notification");
		// add data
		intent.putExtra("status", 777);
		intent.putExtra("message", message);
		intent.putExtra("progess" , progess) ;
		intent.putExtra("max" , max) ;
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

	}

	/**
	 * Status 888 carries no other extras and is the last broadcast of a run that did not stop on a
	 * JSONException.
	 */
	void sendSynchroWebOK() {
		Intent intent = new Intent("com.brivazo.synchronization.web.notification");
		// add data
		intent.putExtra("status", 888);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

	}

	/**
	 * Status 999 is sent only from the token step, when the intent's changerMode flag is set.
	 */
	void sendsurChangerModeUtilisateur() {
		Intent intent = new Intent("com.brivazo.synchronization.web.notification");
		// add data
		intent.putExtra("status", 999);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

	}

	/**
	 * Status 111 is sent after the token step. onHandleIntent ignores any exception it throws, so
	 * a failure here does not block the final 888 broadcast.
	 */
	void sendsurInitialiserControles() {
		Intent intent = new Intent("com.brivazo.synchronization.web.notification");
		// add data
		intent.putExtra("status", 111);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

	}
}
