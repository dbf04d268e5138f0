import processing.core.PApplet;
import processing.core.PImage;
import processing.video.Movie;

/*************************************************************/
/**************** Projet :                      **************/
/***************  Conversion calto en CVF                  ***/
/**************** Fichier : Conversion_calto.java       ******/
/*************************************************************/
/***************************************************INFOS *****
1. Il est NECESSAIRE qu'il y ait un fichier "video.mp4" dans le sous-repertoire data/ du repertoire final.
2. Apres execution, le fichier resultant s'appelle VIDEO.CVF dans le repertoir data/
*/


public class Conversion_calto extends PApplet{

	  /* description des images de la video une par une */
	  Movie film;
	  /* tableau reserve une seule fois pour toute la video (1024 octets par image) */
	  byte frames[];
	  int nb_frames=0;
	  int position=0;
	  int frame_actuelle=0;
	  int largeur_film=0;
	  int hauteur_film=0;
	  int largeur_max=0; // largeur reelle de la video si on se cale a 64 pixels de haut
	  public void setup() {
	    /* Afin d avoir une video avec une capacite de 128 par 64 pixels... */
	    size(128,64);
	    /* charge la video a partir du sous-repertoire data/ */
	    film = new Movie(this,"video.mp4");
	    /* demarrer la video */
	    film.play();
	    /* obtenir la duree en frame de la video */
	    nb_frames=(int)(film.duration()*25) ; /* normalement 25 images par seconde */
	    /* initialiser le tableau de frame[] avec la taille de la video */
	    frames=new byte [nb_frames*1024] ;
	    /* lire une premiere image */
	    film.read();
	    largeur_film=film.width ;
	    hauteur_film=film.height ;
	    // With a zero height, the ratio computed below has no meaning, so an error message is
	    // shown instead.
	    if (hauteur_film==0) {
	      background(255) ;
	      fill(0) ;
	      textAlign(CENTER, CENTER);
	      text("ERREUR", 64, 32) ;
	      stop() ;
	      return ;
	    }
	    // This is the width scaled to 64 pixels of height. For example, a 640x360 video gives
	    // 64/360*640 = 113, so columns 113 to 127 stay white.
	    largeur_max=(int)(64.0f/hauteur_film*largeur_film) ;
	    /* jumper la premiere position 0 sec */
	    film.jump(0.0f) ;
	  }
	  public void draw() {
	    /* s'il y a quelque chose a lire => il aura une image affichee a l'ecran */
	    if (film.available()) {
	      /* lecture frame/ frame */
	      film.read();
	      frame_actuelle++ ;
	      /* recupere la donnee video */
	      PImage image=createImage(largeur_film, hauteur_film, RGB) ;
	      /* fait une copie de cette image */
	      image.pixels=film.pixels ;
	      /* la transforme afin d avoir la zone voulue (64 pixels de haut et le bon ratio) */
	      image.resize(0,64);
	      boolean UnBit;
	      /* balaie tous les points de l image ********************************************************/
	      int compteur_bits=0 ;
	      String bits="";
	      for (int y=0;y<64;y++) { // axe y
	        for (int x=0;x<128;x++) {
	          /* au-dela de la largeur utile : point blanc */
	          if (x>=largeur_max) { UnBit=false; }
	          else {
	            int couleur = image.get(x,y) ;
	            // The weights add up to 1.0, so the grey level stays between 0 and 255. Dark
	            // pixels become bit 1.
	            int gris = (int)(red(couleur)*0.30f+green(couleur)*0.59f+blue(couleur)*0.11f);
	            /* valeur comprise entre 0 et 255 */
	            UnBit=gris<127 ;
	            }
	            image.set(x,y,color(255-(UnBit?1:0)*255));
	            compteur_bits++ ;
	            bits+=UnBit?1:0 ;
	            // A byte is packed every 8 pixels. Since 128 is a multiple of 8, a byte never
	            // spans two rows, so each row gives 16 bytes and each frame gives 1024.
	            if (compteur_bits==8) {
	              compteur_bits=0 ;
	              int valeur=0 ;
	              int puissance=128 ;
	              /* on va empaqueter l octet *******************************/
	              for(int p=0 ; p<8;p++) {
	                // Subtracting 48, the code of '0', turns each character into 0 or 1, and the
	                // first bit gets weight 128. For example, "10000001" gives 128+1 = 129, stored
	                // as the byte -127.
	                valeur+=(bits.charAt(p)-48)*puissance ;
	                puissance/=2 ;
	              }
	              /* ajoute cet octet dans le tableau de bytes *******************************/
	              frames[position]=(byte)(valeur) ;
	              position++ ;
	              bits="" ;
	            }
	        }
	      }
	      /* on affiche l image */
	      image(image,0,0) ;
	      /* quand on arrive au nombre de frames attendu ou a la fin de la video, on
	      	enregistre les bytes lus et le programme s arrete */
	      if (frame_actuelle==nb_frames || film.time()>=film.duration()) {
	        /* on sauve physiquement le fichier dans data/ */
	        saveBytes("data/VIDEO.CVF", subset(frames, 0, position)) ;
	        // Stopping the loop here ensures the file is written only once.
	        noLoop() ;
	      }
	    }
	  }
	  
	  static public void main(String args[]) {
	    String[] nom_classe={"Conversion_calto"};
	    // Extra command-line arguments are passed on after the class name.
	    if (args != null) {
	      PApplet.main(concat(nom_classe, args));
	    } else {
	      PApplet.main(nom_classe);
	    }
	  }
}
