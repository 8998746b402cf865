/*
 * Shows local news headlines from an RSS feed in a list, and opens the tapped story's link in a
 * browser. onResume and onConfigurationChanged each start a background thread that does four
 * things in turn. It posts a cancelable progress dialog to the UI thread, refreshes the cached
 * feed file in private storage when it is missing or stale, and parses item titles and links with
 * XPath into two parallel arrays. A final UI-thread post then binds those arrays to the ListView
 * and dismisses the dialog, while any parsing or I/O error goes through showFailure. The field t
 * holds the running loader and is cleared when it ends, so onResume starts a new one only when
 * none is running.
 */
package edu.evvavio.searcy_info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SearcyInfoNewsActivity extends Activity
{
	/**
	 * Parallel arrays filled from the same item list: saNews[i] is the headline shown at list
	 * position i and saLinks[i] is the link that position opens. Both are saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	protected String[] saNews = null, saLinks;
	ListView lvNews;
	/**
	 * The current loader thread, or null when none is running; onResume tests it, both loader
	 * bodies and showFailure clear it, and the dialog's cancel listener interrupts it.
	 */
	Thread t =  null;
	/**
	 * Shown on the UI thread when a load begins and dismissed when that load succeeds or fails.
	 */
	private ProgressDialog mProgDialog = null;
	@Override
	protected void onResume()
	{
		super.onResume();
		// A load still running from before the pause goes on
		if (t != null) return;
		t =  new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Posted before the download so the dialog appears while the thread works;
					// posts from one thread run in order, so this show runs before the dismiss
					// posted at the end of the load.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Cancelable dialog: backing out of it interrupts the loader and
							// starts SearcyInfoActivity.
							mProgDialog = ProgressDialog.show(SearcyInfoNewsActivity.this, "", "Loading...", true, true, new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									if (t != null) t.interrupt();
									Intent intent = new Intent(SearcyInfoNewsActivity.this, SearcyInfoActivity.class);
									startActivity(intent);									
								}
							});
						}
					});
					InputStream is;
					OutputStream os;
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					builderFactory.setNamespaceAware(true);
					String name = "SearcyInfoNews.xml";
					// ftime is -1 when no cached file exists, and rtime is the file's age in
					// milliseconds. A file written 10 minutes ago gives 600000, below the refresh
					// threshold, so the cached copy is parsed as is.
					Long ftime = GetLastModifyTime(getApplicationContext(), name);
					Long rtime = System.currentTimeMillis() - ftime;
					// Download the feed if there is no cached copy or it is at least 15 minutes old
					if(ftime <= 0)
					{
						is = new URL("http://news.google.com/?q=searcy+ar&output=rss").openStream();
						os = openFileOutput(name, MODE_PRIVATE);
						byte[] buf = new byte[1024];
						int readSize = 0;
						// Copies the response in 1024-byte chunks until read returns -1 at end of
						// stream, overwriting the previous cache.
						while((readSize = is.read(buf)) > 0){
							os.write(buf,0, readSize);
						}
						is.close();
						os.close();
					}
					else if(rtime >= 900000)
					{
						is = new URL("http://news.google.com/?q=searcy+ar&output=rss").openStream();
						os = openFileOutput(name, MODE_PRIVATE);
						byte[] buf = new byte[1024];
						int readSize = 0;
						while((readSize = is.read(buf)) > 0){
							os.write(buf,0, readSize);
						}
						is.close();
						os.close();
					}
					// Parsing always reads the cached file, whether or not it was just downloaded.
					InputStream in = openFileInput(name);
					DocumentBuilder b = builderFactory.newDocumentBuilder();
					Document document = b.parse(in);
					in.close();
					XPath xpath = XPathFactory.newInstance().newXPath();
					String itemPath = "/rss/channel/item";
					// Every item element under the channel; its count sizes both arrays, so a feed
					// with no items yields empty arrays and an empty list.
					NodeList results = (NodeList)xpath.evaluate(itemPath, document, XPathConstants.NODESET);
					saNews = new String[results.getLength()];
					saLinks = new String[results.getLength()];
					String titlePath = "title";
					String linkPath = "link";
					for(int i = 0; i < results.getLength(); i++)
					{
						// Each title is evaluated relative to its own item node, which keeps index
						// i aligned with the link loop below.
						Node node = (Node) xpath.evaluate(titlePath,results.item(i),XPathConstants.NODE);
						saNews[i] = node.getTextContent();
					}
					for(int i = 0; i < results.getLength(); i++)
					{
						Node node = (Node) xpath.evaluate(linkPath, results.item(i),XPathConstants.NODE);
						saLinks[i] = node.getTextContent();
					}
					runOnUiThread(new Runnable()
					{										
						public void run()
						{
							// The view lookup and binding run on the UI thread because views may
							// only be touched there.
							lvNews = (ListView)findViewById(R.id.lvNews);							
							lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){

								
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									
									// position indexes saLinks directly, which holds because the
									// adapter is built from saNews in the same order.
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(saLinks[position]));
									startActivity(browserIntent);
									
								}});
							
							lvNews.setAdapter(new ArrayAdapter<String>(SearcyInfoNewsActivity.this, R.layout.news_textview, saNews));
							mProgDialog.dismiss();
						}
					});
					// Clearing t marks the load as finished, so a later onResume starts a fresh
					// one.
					t = null;
				}
				catch(ParserConfigurationException e)
				{
					// Every failure kind ends the same way: the trace is printed and showFailure
					// closes the dialog and clears t.
					e.printStackTrace();
					showFailure();
				}
				catch(SAXException e)
				{
					e.printStackTrace();
					showFailure();
				}
				catch(IOException e)
				{
					e.printStackTrace();
					showFailure();
				}
				catch(XPathExpressionException e)
				{
					e.printStackTrace();
					showFailure();
				}
				
				
			}
		});
		t.start();
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_main);
        // Non-null only when the system recreates the activity; the arrays come back under the
        // keys written in onSaveInstanceState.
        if(savedInstanceState!=null)
		{
        	Log.d("saNEWs", "SAVED!");
        	saNews = savedInstanceState.getStringArray("arrayNews");
        	saLinks = savedInstanceState.getStringArray("arrayLinks");
		}
    }
	
	/**
	 * Returns the cached file's modification time in epoch milliseconds, or -1 when it does not
	 * exist; getFileStreamPath resolves the same private directory that openFileOutput and
	 * openFileInput use.
	 */
	private static long GetLastModifyTime(Context c, String filename){
        long iLastModifyTime = -1;
        File file = c.getFileStreamPath(filename);
        if(file.exists()){
            iLastModifyTime = file.lastModified();
        }
        return iLastModifyTime;
    }
	/**
	 * Called by a loader that failed: closes the loading dialog and says so.
	 */
	private void showFailure()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mProgDialog.dismiss();
				Toast.makeText(getApplicationContext(), "News retrival failure.", Toast.LENGTH_LONG).show();
			}
		});
		t = null;
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArray("arrayNews", saNews);
		savedInstanceState.putStringArray("arrayLinks", saLinks);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-inflating the layout replaces the ListView, so the list has to be found and bound
		// again; the open dialog is dismissed before the new loader shows its own.
		setContentView(R.layout.news_main);
		if (mProgDialog != null) mProgDialog.dismiss();
		// Unlike onResume, this does not check t first, so it always starts a new loader running
		// the same steps as the one in onResume.
		t =  new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							mProgDialog = ProgressDialog.show(SearcyInfoNewsActivity.this, "", "Loading...", true, true, new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									if (t != null) t.interrupt();
									Intent intent = new Intent(SearcyInfoNewsActivity.this, SearcyInfoActivity.class);
									startActivity(intent);									
								}
							});
						}
					});
					InputStream is;
					OutputStream os;
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					builderFactory.setNamespaceAware(true);
					String name = "SearcyInfoNews.xml";
					Long ftime = GetLastModifyTime(getApplicationContext(), name);
					// With no cached file ftime is -1, so the first branch downloads; otherwise a
					// file 20 minutes old gives rtime 1200000 and the second branch refreshes it.
					Long rtime = System.currentTimeMillis() - ftime;
					// Download the feed if there is no cached copy or it is at least 15 minutes old
					if(ftime <= 0)
					{
						is = new URL("http://news.google.com/?q=searcy+ar&output=rss").openStream();
						os = openFileOutput(name, MODE_PRIVATE);
						byte[] buf = new byte[1024];
						int readSize = 0;
						while((readSize = is.read(buf)) > 0){
							os.write(buf,0, readSize);
						}
						is.close();
						os.close();
					}
					else if(rtime >= 900000)
					{
						is = new URL("http://news.google.com/?q=searcy+ar&output=rss").openStream();
						os = openFileOutput(name, MODE_PRIVATE);
						byte[] buf = new byte[1024];
						int readSize = 0;
						while((readSize = is.read(buf)) > 0){
							os.write(buf,0, readSize);
						}
						is.close();
						os.close();
					}
					InputStream in = openFileInput(name);
					DocumentBuilder b = builderFactory.newDocumentBuilder();
					Document document = b.parse(in);
					in.close();
					XPath xpath = XPathFactory.newInstance().newXPath();
					String itemPath = "/rss/channel/item";
					NodeList results = (NodeList)xpath.evaluate(itemPath, document, XPathConstants.NODESET);
					saNews = new String[results.getLength()];
					saLinks = new String[results.getLength()];
					String titlePath = "title";
					String linkPath = "link";
					for(int i = 0; i < results.getLength(); i++)
					{
						Node node = (Node) xpath.evaluate(titlePath,results.item(i),XPathConstants.NODE);
						saNews[i] = node.getTextContent();
					}
					for(int i = 0; i < results.getLength(); i++)
					{
						Node node = (Node) xpath.evaluate(linkPath, results.item(i),XPathConstants.NODE);
						saLinks[i] = node.getTextContent();
					}
					runOnUiThread(new Runnable()
					{										
						public void run()
						{
							// Looked up after the configuration change, so this is the ListView of
							// the re-inflated layout.
							lvNews = (ListView)findViewById(R.id.lvNews);							
							lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){

								
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(saLinks[position]));
									startActivity(browserIntent);
									
								}});
							
							lvNews.setAdapter(new ArrayAdapter<String>(SearcyInfoNewsActivity.this, R.layout.news_textview, saNews));
							mProgDialog.dismiss();
						}
					});
					// Clears t as in onResume, so the next load is allowed.
					t = null;
				}
				catch(ParserConfigurationException e)
				{
					e.printStackTrace();
					showFailure();
				}
				catch(SAXException e)
				{
					e.printStackTrace();
					showFailure();
				}
				catch(IOException e)
				{
					e.printStackTrace();
					showFailure();
				}
				catch(XPathExpressionException e)
				{
					e.printStackTrace();
					showFailure();
				}
				
				
			}
		});
		t.start();
	}
}
