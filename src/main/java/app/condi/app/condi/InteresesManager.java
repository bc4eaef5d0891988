/*
 * Supplies fixed data for the app's 15 interests, keyed by the string ids "1" to "15". It provides
 * a display order of the ids, localized titles and descriptions read from string resources, and a
 * drawable per id. Each method builds a fresh collection on every call, so callers may change the
 * result without affecting later calls. IngresantesGrupoActivity, for instance, looks up a
 * publication's interest id in getIntereses to fill its header text.
 */
package app.condi.app.condi;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/*
Cada usuario al registrarse puede elegir entre 15 intereses de la aplicación
que usará para definir que tipo de publicaciones verá según sus gustos. A partir de esta
decisión, en las diferentes activities y adapters se usan ciertas funciones de esta clase.
*/

public class InteresesManager {
    /**
     * Used only to resolve string resources, so titles and descriptions follow this context's
     * current locale.
     */
    private Context context;
    public InteresesManager(Context context){
        this.context = context;
    }

    /**
     * Order in which interests are listed, not numeric order: "13" comes first and "1" last, and
     * "15" sits between "10" and "11". It holds every key used by getIntereses, each once.
     */
    public ArrayList<String> getIdIntereses(){
        ArrayList<String> idIntereses = new ArrayList<>();
        idIntereses.add("13");
        idIntereses.add("2");
        idIntereses.add("3");
        idIntereses.add("4");
        idIntereses.add("5");
        idIntereses.add("6");
        idIntereses.add("7");
        idIntereses.add("8");
        idIntereses.add("9");
        idIntereses.add("10");
        idIntereses.add("15");
        idIntereses.add("11");
        idIntereses.add("12");
        idIntereses.add("14");
        idIntereses.add("1");
        return idIntereses;
    }

    /**
     * Maps each id to its title; an id outside 1 to 15 gives null from get, as with any HashMap.
     */
    public HashMap<String,String> getIntereses(){
        HashMap<String,String> titulos = new HashMap<>();
        titulos.put("1",context.getString(R.string.intereses_otros_titulo));
        titulos.put("2",context.getString(R.string.intereses_deportes_titulo));
        titulos.put("3",context.getString(R.string.intereses_videojuegos_titulo));
        titulos.put("4",context.getString(R.string.intereses_fiesta_titulo));
        titulos.put("5",context.getString(R.string.intereses_musica_titulo));
        titulos.put("6",context.getString(R.string.intereses_cocina_titulo));
        titulos.put("7",context.getString(R.string.intereses_moda_titulo));
        titulos.put("8",context.getString(R.string.intereses_vehiculos_titulo));
        titulos.put("9",context.getString(R.string.intereses_manualidades_titulo));
        titulos.put("10",context.getString(R.string.intereses_danzas_titulo));
        titulos.put("11",context.getString(R.string.intereses_anime_titulo));
        titulos.put("12",context.getString(R.string.intereses_mascotas_titulo));
        titulos.put("13",context.getString(R.string.intereses_universidad_titulo));
        titulos.put("14",context.getString(R.string.intereses_tecnologia_titulo));
        titulos.put("15",context.getString(R.string.intereses_actuacion_titulo));
        return titulos;
    }

    /**
     * Same keys as getIntereses, mapped to longer descriptions, so a caller can join both maps by
     * id.
     */
    public HashMap<String,String> getDescripciones(){
        HashMap<String,String> descripciones = new HashMap<>();
        descripciones.put("1",context.getString(R.string.intereses_otros_descripcion));
        descripciones.put("2",context.getString(R.string.intereses_deportes_descripcion));
        descripciones.put("3",context.getString(R.string.intereses_videojuegos_descripcion));
        descripciones.put("4",context.getString(R.string.intereses_fiesta_descripcion));
        descripciones.put("5",context.getString(R.string.intereses_musica_descripcion));
        descripciones.put("6",context.getString(R.string.intereses_cocina_descripcion));
        descripciones.put("7",context.getString(R.string.intereses_moda_descripcion));
        descripciones.put("8",context.getString(R.string.intereses_vehiculos_descripcion));
        descripciones.put("9",context.getString(R.string.intereses_manualidades_descripcion));
        descripciones.put("10",context.getString(R.string.intereses_danzas_descripcion));
        descripciones.put("11",context.getString(R.string.intereses_anime_descripcion));
        descripciones.put("12",context.getString(R.string.intereses_mascotas_descripcion));
        descripciones.put("13",context.getString(R.string.intereses_universidad_descripcion));
        descripciones.put("14",context.getString(R.string.intereses_tecnologia_descripcion));
        descripciones.put("15",context.getString(R.string.intereses_actuacion_descripcion));
        return descripciones;
    }

    /**
     * Returns a drawable resource id for the interest's icon. The argument must not be null, since
     * a switch on a null String throws NullPointerException.
     */
    public int getLogo(String idInteres){
        switch(idInteres) {
            case "1":return R.drawable.ic_chat_bubble_outline_black_24dp;
            case "2":return  R.drawable.ic_directions_run_black_24dp;
            case "3":return  R.drawable.ic_videogame_asset_black_24dp;
            case "4":return  R.drawable.ic_local_bar_black_24dp;
            case "5":return  R.drawable.ic_music_note_black_24dp;
            case "6":return  R.drawable.ic_restaurant_black_24dp;
            case "7":return  R.drawable.ic_local_mall_black_24dp;
            case "8":return  R.drawable.ic_motorcycle_black_24dp;
            case "9":return  R.drawable.ic_color_lens_black_24dp;
            case "10":return  R.drawable.ic_surround_sound_black_24dp;
            case "11":return R.drawable.ic_import_contacts_black_24dp ;
            case "12":return R.drawable.ic_pets_black_24dp ;
            case "13":return  R.drawable.ic_school_black_24dp;
            case "14":return  R.drawable.ic_devices_other_black_24dp;
            case "15":return  R.drawable.ic_videocam_black_24dp;
        }
        // Any id without a case, e.g. "0" or "16", falls through to a transparent color resource,
        // which still works as an image resource but draws nothing.
        return android.R.color.transparent;
    }

}
