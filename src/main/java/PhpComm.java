/*
 * A Processing sketch that browses a server's directory tree through a PHP script and previews
 * text and image files from it. Mirror keeps the current path in the tour array, with level as the
 * index of its last element. It draws the listing each frame and, when a hovered row is clicked,
 * either changes folder or loads the file. PhpCom sends a path as a "?path=" query to a script
 * URL, reads a single comma-separated reply line and keeps the split, sorted entries in List.
 * Entry names starting with '~' are files; all others are folders.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class PhpComm extends PApplet {

/*
This little program contact server-side php page and query it for a files-structure on server. Than you can navigate an see
different file-types (now is supported only txt and image).
*/


	PFont font;
	Mirror mirror;

	public void setup() {
	  size(200, 300);
	  frameRate(30);
	  background(255);
	  // The window frame is only touched when the sketch is not running online.
	  if(online==false){
	    frame.setTitle("miniGuide");
	  }
	  font = loadFont("ArialMT-9.vlw");
	  textFont(font);
	  noStroke();
	  // The constructor already fetches the root listing, so setup blocks on the network once.
	  mirror = new Mirror(this, "http://minitour.example/test/", "askdir.php", "structure");
	}

	public void draw() {
	  fill(255, 180);
	  stroke(128);
	  // A translucent white rectangle replaces clearing the screen, so earlier frames fade out
	  // instead of vanishing at once.
	  rect(0,1,width-1,height-2);
	  noStroke();
	  mirror.viz();
	}

	public class Mirror{
	  String request="",displayPath="/",scriptFN="";
	  String pathToScript;
	  PhpCom dataCom,imageCom;
	  PApplet par;
	  String[] childs, tour = new String[1];
	  String[] txt;
	  String root, ext="";
	  int level, dataType;
	  PImage img;
	  boolean ready=false;

	  public void viz(){
	    // The listing is drawn only while the last directory reply was non-empty; otherwise only
	    // the error text is shown.
	    if(dataCom.ready()){
	      // img is at least a 1x1 image, so it can always be drawn; loaded text is drawn over the
	      // same area from y 80.
	      image(img,10,80);
	      fill(0,100);
	      text("miniGuide by Ato", width-80, height-5);
	      text(displayPath,10,10);
	      if(txt != null){
	        text(join(txt,"\n"),10,80,width-20,height-90);
	      }
	      int y = mouseY;

	      // Row i has its baseline at 20+i*10. A row counts as hovered when mouseY is within 4
	      // pixels of it, e.g. mouseY 43 picks row 2 at baseline 40.
	      for(int i=0; i < childs.length; i++) {
	        if(isItFile(getNameOfChild(i)) == true){
	          fill(0xFF118811);
	        }else{
	          fill(0);
	        }
	        text(cleanFilename(childs[i]),10,20+i*10);
	        if(abs(y-(20+i*10)) < 5){
	          fill(0,25);
	          rect(0,22+i*10,width,-10);
	          // This is called for the hovered row on every frame, but it acts only while the
	          // mouse is pressed.
	          rooting(i);
	        }
	      }
	    }else{
	      fill(0,100);
	      text("Unable to get server-side file structure!\n\n Please try again later...",17,12);
	      text("miniGuide by Ato", width-80, height-5);
	    }
	  }

	  public String getNameOfChild(int id){
	    return childs[id];
	  }

	  public void rooting(int id){
	    if(mousePressed != false && isItFile(getNameOfChild(id)) == false){ //if we chose folder
	      // Clearing mousePressed makes one click cause one navigation instead of repeating on
	      // later frames.
	      mousePressed = false;
	      // Descending appends the name, e.g. tour ["structure"] plus "docs" gives
	      // ["structure","docs"] and the request "structure/docs".
	      if(getNameOfChild(id).equals(".") == false && getNameOfChild(id).equals("..") == false){
	        level++;
	        tour = expand(tour, tour.length+1);
	        tour[level] = getNameOfChild(id);
	        request = join(tour,"/");
	      }else if(getNameOfChild(id).equals("..") == true && level != 0){
	        tour[level] = tour[constrain(level-1,0,1024)];
	        level--;
	        tour = subset(tour,0,tour.length-1);
	        request = join(tour,"/");
	      }else if(getNameOfChild(id).equals(".") == true){
	        tour = subset(tour,0,1);
	        level = 0;
	        request = root;
	      }else{
	        level = 0;
	        request = root;
	      }
	      // The listing is replaced right away; an empty reply clears ready, and viz then shows
	      // the error text.
	      dataCom.getData(request);
	      childs = dataCom.List;
	      if(level != 0){
	        // The root element is left out, e.g. ["structure","docs","a"] gives "/docs/a".
	        displayPath = new StringBuffer().append("/").append(join(subset(tour,1,tour.length-1),"/")).toString();
	      }else{
	        displayPath = "/";
	      }

	    }else if(mousePressed != false && isItFile(getNameOfChild(id)) == true){ //if we chose file
	      ext = getFileExtension(getNameOfChild(id));
	      dataType = getDataType(ext);
	      if(dataType == 1){
	        img = createImage(1,1,ARGB);
	        // Clearing img hides a previous image behind the text, which is fetched from
	        // pathToScript followed by the encoded folder and file name.
	        txt = loadStrings(new StringBuffer().append(pathToScript).append(encodePath(join(tour,"/"))).append('/').append(encodePath(cleanFilename(getNameOfChild(id)))).toString());
	      }else if(dataType == 2){
	        txt = null;
	        img = loadImage(new StringBuffer().append(pathToScript).append(encodePath(join(tour,"/"))).append('/').append(encodePath(cleanFilename(getNameOfChild(id)))).toString());
	        if(img == null){img = createImage(1,1,ARGB);} // the site did not deliver it
	        // The second script is told which image is shown, e.g. "./structure/docs/pic.png"; its
	        // reply is not used.
	        imageCom.sendDataToShow(new StringBuffer().append("./").append(join(tour,"/")).append('/').append(cleanFilename(getNameOfChild(id))).toString());
	      }else{
	        // Unsupported types leave the previous text and image on screen.
	        println("unsupported fileformat");
	      }
	      mousePressed = false;
	    }
	  }

	  // entries starting with '~' are files, the rest are folders
	  public boolean isItFile(String name){
	    boolean result = false;
	    // The name must be non-empty, because charAt(0) throws on an empty string.
	    if(name.charAt(0) == '~'){
	      result = true;
	    }
	    return result;
	  }

	  public String cleanFilename(String fn){
	    String ret = "";
	    if(isItFile(fn)){
	      // The leading '~' is dropped: "~a.txt" becomes "a.txt".
	      for(int i = 1; i < fn.length(); i++){
	        ret = new StringBuffer().append(ret).append(fn.charAt(i)).toString();
	      }
	      return ret;
	    }else{
	      ret = fn;
	      return ret;
	    }
	  }

	  public String getFileExtension(String fn){
	    String[] parts = split(fn, '.');
	    // "archive.tar.gz" gives "gz", and "README" gives "".
	    return parts.length > 1 ? parts[parts.length-1] : "";
	  }

	  /**
	   * Returns 0 for unsupported, 1 for text, 2 for image. The match is case-sensitive, so "PNG"
	   * gives 0.
	   */
	  public int getDataType(String ext){
	    int type = 0;
	    if(ext.equals("txt")){
	      type = 1;
	    }else if(ext.equals("jpg") || ext.equals("png") || ext.equals("bmp") || ext.equals("gif")){
	      type = 2;
	    }
	    return type;
	  }

	  // Names as they go into a URL's path: "town square/a#1.txt" becomes "town%20square/a%231.txt".
	  public String encodePath(String path){
	    return urlEncode(path).replace("%2F","/").replace("+","%20");
	  }
	  Mirror(PApplet parent, String pathToScript, String structureFN, String rootDir){
	    par = parent;
	    this.pathToScript=pathToScript;
	    scriptFN=structureFN;
	    img = createImage(1,1,ARGB);
	    // One connection serves listings and the other serves image notices, each with its own
	    // script URL.
	    dataCom = new PhpCom(par, new StringBuffer().append(pathToScript).append(scriptFN).toString());
	    imageCom = new PhpCom(par, new StringBuffer().append(pathToScript).append("image.php").toString());

	        level = 0;
	        root = rootDir;
	        tour[0] = root;

	        dataCom.getData(root);
	        childs = dataCom.List;
	  }
	}


	/*
	This is class for contact PHP server and return requested data.
	*/
	public class PhpCom{
	  PApplet parent;
	  boolean retrive;
	  String s,path,skriptFn;
	  int testR;
	  String List[];

	  /**
	   * Sets the path field that sendToPhp reads, so it must run before the URL is built.
	   */
	  public void ask(String dir){
	    path = new StringBuffer().append("?path=").append(urlEncode(dir)).toString();
	  }

	  public void getData(String request){
	    s = sendToPhp(request);
	    List = split(s,",");
	    // Processing sorts only the first List.length-1 entries; the last entry stays in place.
	    List = sort(List,List.length-1);

	    if(s.length() > 0){retrive = true;}else{retrive = false;}
	  }

	  public void sendDataToShow(String request){
	    sendToPhp(request);
	  }

	  public String sendToPhp(String request){
	    String re = "";

	    try{
	      ask(request);
			  // For example, the script URL plus "?path=structure%2Fdocs".
			  URL url = new URL(new StringBuffer().append(skriptFn).append(path).toString());
			  URLConnection conn = url.openConnection();
			  conn.setDoInput(true);
			  // With HTTP this makes the request a POST with an empty body; the path travels in
			  // the query string.
			  conn.setDoOutput(true);
			  conn.setUseCaches(false);

		  	  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  new DataOutputStream(conn.getOutputStream ()).close();
			  DataInputStream input = new DataInputStream(conn.getInputStream());
			  // Only the first line of the reply is read; on a URL or I/O error the exceptions are
			  // dropped and re stays "", as it does for an empty reply.
			  try{
			    re = input.readLine();
			  }finally{
			    input.close();
			  }
			  if(re == null){re = "";}
			}
			catch (MalformedURLException me) {
			}
			catch (IOException e) {
			}
			return re;
		}

		public boolean ready(){
		  boolean result;
		  if(retrive == true){result = true;}else{result = false;}
		  return result;
		}

		PhpCom(PApplet parent,String skript_url){
	      this.parent = parent;
	      skriptFn=skript_url;
	    }

	    {
	      // ready() stays false until the first non-empty reply arrives.
	      retrive = false;
	    }
	}
	
	static public void main(String args[]) {
	    // Processing starts the sketch by class name, so this string must match the class.
	    PApplet.main(new String[] { "PhpComm" });
	  }
	
}
