package app.condi.app.condi;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.volley.Request;

/*
 * Metodos de imagen que usan varias clases.
 */
public class GlobalMethods {

    // Recorta la imagen en un circulo del tamaño de su lado menor.
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int lado = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circular = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(circular).drawCircle(lado / 2f, lado / 2f, lado / 2f, paint);
        return circular;
    }

    // Dibuja cualquier drawable (tambien los vectoriales) en un Bitmap.
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int ancho = Math.max(drawable.getIntrinsicWidth(), 1);
        int alto = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Cancela la foto que la vista aun espera de su fila anterior (un holder reciclado) y guarda
    // la nueva peticion (null si la fila no descarga foto). Con una peticion nueva borra la foto
    // anterior, asi la fila queda vacia hasta que llega la suya, o si esta falla.
    public static void cambiarPeticionFoto(ImageView vista, Request<?> peticion) {
        if (vista.getTag() instanceof Request) {
            ((Request<?>) vista.getTag()).cancel();
        }
        if (peticion != null) {
            vista.setImageBitmap(null);
        }
        vista.setTag(peticion);
    }
}
