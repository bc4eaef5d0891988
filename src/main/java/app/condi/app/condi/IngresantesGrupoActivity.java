/*
 * Shows a horizontal, paged list of users suggested for a group chat publication and lets the user
 * send join requests, counting each one sent. onCreate reads the publication from one of three
 * intent extras and calls mostrarSugerencias. That method appends a loading placeholder and posts
 * the session token, publication id and ultimo cursor to the server. It then appends the returned
 * users and removes the placeholder, and scrolling to the end repeats this while the server
 * reports more. The loading, verMas and ultimo fields carry paging state between requests, and
 * onBackPressed uses the count of sent requests to decide whether to warn before leaving.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngresantesGrupoActivity extends AppCompatActivity {

    /**
     * Extra set to true on the intent that reopens PrincipalActivity when this screen was reached
     * after publishing a chat feed.
     */
    public static final String EXTRA_MOSTRAR_TEMAS = "app.condi.app.condi.INGRESANTES_GRUPO_ACTIVITY_MOSTRAR_TEMAS";

    private Context context;
    /**
     * Session details from SessionManager; mostrarSugerencias reads session_token, token_name and
     * token_value from it for each request.
     */
    private HashMap<String,String> user;

    private RecyclerView recycler;
    /**
     * Backing list shared with the adapter; it holds SugerenciaIngresoGrupo items plus, while a
     * request runs, the String placeholder added by agregarCargando, hence the Object element
     * type.
     */
    private ArrayList<Object> itemsSugerenciaIngresoGrupo;
    /**
     * loading is true from the start of a request until its response or error handler runs, and it
     * blocks scroll-triggered requests meanwhile. verMas is the server's "vermas" flag saying
     * whether more pages exist. mostrarAvisoElegir decides whether leaving is checked against the
     * join count.
     */
    private boolean loading,verMas,mostrarAvisoElegir;
    /**
     * Paging cursor sent as the "ultimo" parameter and replaced by each successful response; the
     * value "false" marks the first page and makes mostrarSugerencias create the adapter and
     * scroll listener.
     */
    private String ultimo;
    /**
     * Incremented by the adapter's actualizarCambios callback; onBackPressed compares it with 2
     * and 7.
     */
    private int ingresosEnviados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingresantes_grupo);
        Toolbar toolbar = findViewById(R.id.ingresantes_grupo_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //VOLLEY COOKIES, STRINGREQUEST
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()),CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        context = getApplicationContext();
        user = new SessionManager(context).getUserDetails();
        TextView tv = findViewById(R.id.ingresantes_grupo_tv1);
        HashMap<String,String> intereses = new InteresesManager(context).getIntereses();
        //Inicializar variables y recycler de sugerencias
        recycler = findViewById(R.id.ingresantes_grupo_recycler);
        // Horizontal orientation matters: the scroll listener in mostrarSugerencias tests dx, not
        // dy, to detect reaching the end.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
        recycler.setLayoutManager(layoutManager);
        // Set before any request so the first mostrarSugerencias call builds the adapter.
        ultimo="false";
        loading=false;
        verMas=false;
        mostrarAvisoElegir=false;
        ingresosEnviados=0;
        //Llegada de datos
        Intent i = getIntent();
        // Three entry paths carry the publication as JSON under different extras, read as ChatFeed
        // or PublicacionChat. From the chat activity the warning flag comes from a second extra
        // defaulting to true; from the adapter it stays false; after publishing it is forced true.
        // If no extra matches, no request is made and the recycler gets no adapter.
        if(i.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_DATOS")){
            mostrarAvisoElegir=i.getBooleanExtra("app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_ELEGIR_INGRESOS",true);
            String itemJson = i.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_DATOS");
            Gson gson = new Gson();
            ChatFeed item = gson.fromJson(itemJson,ChatFeed.class);
            mostrarSugerencias(item.getId_publicacion_chat(),item.getDescripcion_chat());
            // The interest id is turned into its title through InteresesManager; an id missing
            // from that map passes null as the format argument.
            tv.setText(getString(R.string.ingresantes_grupo_tv,intereses.get(item.getId_interes())));
        }else if(i.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS")){
            String itemJson = i.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS");
            Gson gson = new Gson();
            PublicacionChat item = gson.fromJson(itemJson,PublicacionChat.class);
            mostrarSugerencias(item.getId_publicacion_chat(),item.getDescripcion_chat());
            tv.setText(getString(R.string.ingresantes_grupo_tv,intereses.get(item.getId_interes())));
        }else if(i.hasExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS")){
            mostrarAvisoElegir=true;
            String itemJson = i.getStringExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS");
            Gson gson = new Gson();
            ChatFeed item = gson.fromJson(itemJson,ChatFeed.class);
            mostrarSugerencias(item.getId_publicacion_chat(),item.getDescripcion_chat());
            tv.setText(getString(R.string.ingresantes_grupo_tv,intereses.get(item.getId_interes())));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Worked case: with the warning on and 0 or 1 requests sent, a dialog that only closes is
        // shown and the user stays. With 2 to 6 sent, e.g. 3, the recommendation dialog offers to
        // leave anyway. With 7 or more, the screen is left as if no warning applied.
        if(mostrarAvisoElegir){
            if(ingresosEnviados<2){
                mostrarDialogFaltanIngresos();
            }else if(ingresosEnviados<7){
                mostrarDialogRecomendacionIngresos();
            }else{
                //Si se llegó desde la publicación, volver a la actividad principal en una tarea nueva
                if(getIntent().hasExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS")){
                    Intent i = new Intent(context, PrincipalActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the current task's activities, so back
                    // from PrincipalActivity does not return here or to the publishing flow.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EXTRA_MOSTRAR_TEMAS,true);
                    startActivity(i);
                }else{
                    super.onBackPressed();
                }
            }
        }else{
            //Si se llegó desde la publicación, volver a la actividad principal en una tarea nueva
            if(getIntent().hasExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS")){
                Intent i = new Intent(context, PrincipalActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EXTRA_MOSTRAR_TEMAS,true);
                startActivity(i);
            }else{
                super.onBackPressed();
            }
        }
    }

    /**
     * Shown while fewer than 2 requests were sent; its only button dismisses, so a back press in
     * this state does not leave the screen.
     */
    private void mostrarDialogFaltanIngresos(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ingresantes_grupo_dialog_faltan)
                .setPositiveButton(R.string.ingresantes_grupo_dialog_faltan_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Solo cierra el diálogo
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown for 2 to 6 sent requests. The negative button clears mostrarAvisoElegir before calling
     * onBackPressed again, so the second call takes the branch without warnings instead of
     * reopening this dialog.
     */
    private void mostrarDialogRecomendacionIngresos(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ingresantes_grupo_dialog_recomendacion)
                .setPositiveButton(R.string.ingresantes_grupo_dialog_recomendacion_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Solo cierra el diálogo
                    }
                })
                .setNegativeButton(R.string.ingresantes_grupo_dialog_recomendacion_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Salir sin volver a mostrar el aviso
                        mostrarAvisoElegir=false;
                        onBackPressed();
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Loads one page of suggestions. Only when ultimo is "false" does it create the list, adapter
     * and scroll listener; later calls reuse them and append. Both arguments are captured by the
     * adapter, listener and request, so every page asks for the same publication.
     */
    private void mostrarSugerencias(final String publicacionChatId, final String descripcionChat){
        loading=true;
        if(ultimo.equals("false")){
            itemsSugerenciaIngresoGrupo = new ArrayList<>();
            SugerenciaIngresoGrupoAdapter adapter = new SugerenciaIngresoGrupoAdapter(itemsSugerenciaIngresoGrupo, publicacionChatId, descripcionChat, new SugerenciaIngresoGrupoAdapter.OnClickIngreso() {
                @Override
                public void actualizarCambios() {
                    ++ingresosEnviados;
                }
            });
            recycler.setAdapter(adapter);
            // The next page is asked for when the list is scrolled to its end, while the server
            // reported more and no request is running.
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Worked case: with 3 children on screen, first visible position 7 and 10
                    // items, 3 + 7 >= 10, so a rightward scroll loads the next page; a leftward
                    // scroll (dx negative) never does.
                    if (dx > 0 && !loading && verMas && manager.getChildCount() + manager.findFirstVisibleItemPosition() >= manager.getItemCount()) {
                        mostrarSugerencias(publicacionChatId, descripcionChat);
                    }
                }
            });
        }
        // The placeholder's index is kept so the handlers remove exactly it; new users are
        // appended after it, so that index stays valid until removal.
        final int position = agregarCargando();
        //VOLLEY DATOS
        final String session_token = user.get("session_token");
        //CSRF TOKEN
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");
        //VOLLEY STRINGREQUEST
        StringRequest myReq = new StringRequest(Request.Method.POST, "https://app-backend.example/acts/verSugerenciasGrupoIngresantes.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if(!error){

                        // Taken while the placeholder is still in the list, so the inserted range
                        // starts right after it. E.g. 5 users plus the placeholder give 6, and 4
                        // new users are notified as 4 items from position 6.
                        int tamInicialAdapter = itemsSugerenciaIngresoGrupo.size();
                        verMas = jObj.getBoolean("vermas");
                        // The new cursor replaces the old one; the next request sends it through
                        // getParams.
                        ultimo = jObj.getString("ultimo");
                        //Obtener array json y recorrerlo
                        JSONArray jsonArray = jObj.getJSONArray("usuarios");
                        for(int i=0;i<jsonArray.length();i++){
                            //Obtener json
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            //Tomar datos de json
                            String id_usuario = jsonObject.getString("id_usuario");
                            String nombre_usuario = jsonObject.getString("nombre_usuario");
                            String foto_usuario = jsonObject.getString("foto_usuario");
                            String username = jsonObject.getString("username");
                            String ingreso_estado = jsonObject.getString("ingreso_estado");
                            //Crear objeto a partir de los datos
                            SugerenciaIngresoGrupo item = new SugerenciaIngresoGrupo(id_usuario,nombre_usuario,foto_usuario,username,ingreso_estado);
                            itemsSugerenciaIngresoGrupo.add(item);
                        }

                        //Informar a adapter
                        recycler.getAdapter().notifyItemRangeInserted(tamInicialAdapter,itemsSugerenciaIngresoGrupo.size()-tamInicialAdapter);
                        loading=false;
                        // Removed after the insert notification, while the placeholder still sits
                        // at position ahead of the new users; notifyItemRemoved then shifts them
                        // left by one.
                        removerCargando(position);

                    }else{
                        // On a server-reported error, verMas and ultimo keep their previous values
                        // and only the placeholder is removed.
                        loading=false;
                        String message = getString(R.string.ingresantes_grupo_error_default);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        removerCargando(position);
                    }

                } catch (JSONException e) {
                    // If parsing failed inside the user array, verMas and ultimo already hold the
                    // new response's values.
                    e.printStackTrace();
                    //JSON INVALIDO, MOSTRAR ERROR DEL SERVIDOR
                    //Terminar la carga como en el error de Volley
                    loading=false;
                    removerCargando(position);
                    //Informar a adapter de los usuarios agregados antes del error
                    recycler.getAdapter().notifyDataSetChanged();
                    //Mostrar toast con el error del servidor
                    Toast.makeText(context,response,Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Mostrar toast según el tipo de error
                loading=false;
                removerCargando(position);
                String message = getString(R.string.all_error_default);
                // Timeouts and missing connections get the connection message; any other Volley
                // error, including HTTP error statuses, gets the generic one.
                if( (error instanceof TimeoutError)||(error instanceof NoConnectionError) ){
                    message = getString(R.string.all_error_internet_connection);
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form parameters are built when Volley sends the request, so ultimo is read at
                // that moment, not when the request object is created.
                Map<String, String> params = new HashMap<>();
                //Agregamos parámetros al HashMap
                params.put("session_token",session_token);
                params.put("publicacion_chat_id",publicacionChatId);
                params.put("ultimo",ultimo);
                //TOKEN PARA EVITAR CSRF
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(myReq);
    }

    //Agrega el elemento de carga al final de la lista y devuelve su posición
    private int agregarCargando(){
        // Appended as the last element so the loading row shows at the end of the horizontal list.
        itemsSugerenciaIngresoGrupo.add("CARGANDO");
        int position = itemsSugerenciaIngresoGrupo.size()-1;
        recycler.getAdapter().notifyItemInserted(position);
        return position;
    }

    private void removerCargando(int position){
        // position is an int, so this calls List.remove(int) and removes by index; the index must
        // still point at the placeholder.
        itemsSugerenciaIngresoGrupo.remove(position);
        recycler.getAdapter().notifyItemRemoved(position);
    }

}
