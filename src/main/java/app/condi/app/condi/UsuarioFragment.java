/*
 * Shows the signed-in user's profile screen and lets the user refresh it, add a description when
 * none is set, and replace the profile photo. The screen has a header with the name, description
 * and round photo, and two tabs for the user's posts and relations. The header is filled first
 * from SessionManager. Each server reload or write goes through the shared Volley queue, and on
 * success the session is rewritten and the user map reread so later requests use the new values.
 * Photo replacement is a chain of callbacks: storage permission, gallery pick, square crop,
 * rotation by EXIF, Base64 upload, then a download of the stored image. The cargandoPerfil flag
 * ties the pull-to-refresh listener, the app bar listener and the reload callbacks together.
 */
package app.condi.app.condi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioFragment extends Fragment{

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches on it to open
     * the gallery after a grant.
     */
    private static final int REQUEST_READ_MEDIA = 10;
    /**
     * Request code for the gallery chooser; onActivityResult uses it to tell the picked image
     * apart from the crop result, which comes back with Crop.REQUEST_CROP.
     */
    public static final int GALERIA_ABIERTO_REQUEST = 20;

    /**
     * Base for the endpoints below and for photo URLs, which are built by appending the stored
     * photo path to it.
     */
    private static final String SERVER = "https://server.example";
    private static final String SERVER_VER_PERFIL_ACTUALIZADO = SERVER + "/acts/verPerfilActualizado.php";
    private static final String SERVER_CAMBIAR_DESCRIPCION = SERVER + "/acts/cambiarDescripcion.php";
    private static final String SERVER_CAMBIAR_FOTO_PERFIL = SERVER + "/acts/guardarfotoPerfil.php";

    private TextView usuarioNombre, usuarioDescripcion, agregarDescripcion;
    private EditText etDescripcion;
    private Button btnDescripcion;
    private ImageButton imagenCambiar;
    private ImageView imagenPerfil;
    private ProgressBar imagenProgressBar;

    private Context context;
    /**
     * Snapshot of the session's user details. The request methods read tokens and profile fields
     * from it, and it is replaced with a fresh copy after every session write so it does not keep
     * stale values.
     */
    private HashMap<String,String> user;
    /**
     * Holds the two tab fragments; onRefresh reaches them through getItem by position.
     */
    private UsuarioPagerAdapter pagerAdapter;

    /**
     * Created in onCreateView; the runnable that clears imagenCambiarApretado is posted to it.
     */
    private Handler mHandler;

    /**
     * cargandoPerfil is true while a profile reload is in flight. imagenCambiarApretado stays true
     * for two seconds after the change-photo button fires, and taps during that time are ignored.
     */
    private boolean cargandoPerfil, imagenCambiarApretado;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_usuario, container,false);

        // Without this call onCreateOptionsMenu is not called, so the settings and archive items
        // would not appear.
        setHasOptionsMenu(true);
        Toolbar toolbar = view.findViewById(R.id.usuario_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // The view's context is kept for toasts, session access and the Volley singleton in
        // callbacks that run later.
        context = view.getContext();
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();
        String username = user.get("username");

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(user.get(username));

        mHandler = new Handler();

        imagenPerfil = view.findViewById(R.id.usuario_imagePerfil);
        imagenCambiar = view.findViewById(R.id.usuario_imagePerfilCambiar);
        imagenCambiarApretado = false;
        imagenProgressBar = view.findViewById(R.id.usuario_imageProgressBar);
        usuarioNombre = view.findViewById(R.id.usuario_nombre);
        usuarioDescripcion = view.findViewById(R.id.usuario_descripcion);
        agregarDescripcion = view.findViewById(R.id.usuario_agregarDescripcion);
        etDescripcion = view.findViewById(R.id.usuario_descripcion_et);
        btnDescripcion = view.findViewById(R.id.usuario_descripcion_btn);

        String imagenPerfilLink = user.get("foto");
        String name = user.get("name");
        String descripcion = user.get("descripcion");

        // Fills the header from session values right away, so the last known profile shows without
        // waiting for the network.
        llenarDatos(name, username, imagenPerfilLink, descripcion);

        ViewPager viewPager = view.findViewById(R.id.usuario_viewPager);
        TabLayout tabLayout = view.findViewById(R.id.usuario_tabs);
        Bundle bundle;

        // Each tab gets its own Bundle carrying the same user id.
        bundle = new Bundle();
        bundle.putString("id_usuario", user.get("id_usuario"));
        UsuarioPublicacionesFragment usuarioPublicacionesFragment = new UsuarioPublicacionesFragment();
        usuarioPublicacionesFragment.setArguments(bundle);

        bundle = new Bundle();
        bundle.putString("id_usuario", user.get("id_usuario"));
        UsuarioRelacionesFragment usuarioRelacionesFragment = new UsuarioRelacionesFragment();
        usuarioRelacionesFragment.setArguments(bundle);

        pagerAdapter = new UsuarioPagerAdapter(getChildFragmentManager());
        // The order of these two calls fixes the tab positions: posts at 0 and friends at 1. The
        // casts in onRefresh depend on this order. Both calls run before setAdapter, so the pager
        // sees two pages on its first count.
        pagerAdapter.addFragment(usuarioPublicacionesFragment, getString(R.string.profile_section_posts));
        pagerAdapter.addFragment(usuarioRelacionesFragment, getString(R.string.profile_section_friends));
        viewPager.setAdapter(pagerAdapter);

        // Tab labels come from the adapter's getPageTitle, so the strings passed to addFragment
        // become the tab texts.
        tabLayout.setupWithViewPager(viewPager);

        // Starts false so that the first pull may start a reload.
        cargandoPerfil = false;

        swipeRefreshLayout = view.findViewById(R.id.usuario_swipeRefresh);
        // Pull-to-refresh starts disabled. The app bar listener below enables it once it reports a
        // vertical offset of 0.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // cargandoPerfil lets only one profile reload run at a time. Both the success and
                // error callbacks reset it. A second pull during a load just stops the spinner.
                // The getItem(0) and getItem(1) casts rely on the order of the addFragment calls
                // above.
                if(!cargandoPerfil) {
                    cargandoPerfil = true;
                    cargarDatosUsuario();
                    ((UsuarioPublicacionesFragment) pagerAdapter.getItem(0)).swipRefresh();
                    ((UsuarioRelacionesFragment) pagerAdapter.getItem(1)).swipRefresh();
                }
                else{
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        final AppBarLayout appBarLayout = view.findViewById(R.id.usuario_appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // An offset of 0 means the app bar is fully expanded, so a pull can only refresh
                // while the whole header is shown. When scrolled, for example at offset -120, the
                // layout is disabled unless a reload is running. In that case it stays enabled
                // until the first offset change after the load ends.
                if(verticalOffset == 0){
                    swipeRefreshLayout.setEnabled(true);
                }
                else{
                    if(!cargandoPerfil){
                        swipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater){
        inflater.inflate(R.menu.menu_usuario, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item){

        // Items not matched here go to the superclass, which returns false so other handlers can
        // take them.
        switch(item.getItemId()){
            case R.id.usuario_menu_settings:
                Intent i = new Intent(context, SettingsActivity.class);
                startActivity(i);
                return true;
            case R.id.usuario_menu_archivo:
                startActivity(new Intent(context, PublicacionesArchivadasActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the latest profile, saves it and the matching interests into the session, and
     * redraws the header. Both callbacks stop the refresh spinner and clear cargandoPerfil, also
     * when the reply cannot be parsed.
     */
    private void cargarDatosUsuario(){
        // The three values are read when the method runs, so the request carries the tokens
        // current at that moment. token_name is used as a parameter key, not a fixed name.
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest request = new StringRequest(Request.Method.POST, SERVER_VER_PERFIL_ACTUALIZADO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A reply that arrives after the fragment is detached is dropped entirely,
                    // without touching views, the spinner or cargandoPerfil.
                    if(isAdded()) {
                        JSONObject obj = new JSONObject(response);
                        // The server reports failure through a boolean error field. getBoolean
                        // throws JSONException when the field is missing, which leads to the catch
                        // below.
                        if (!obj.getBoolean("error")) {
                            JSONObject usuarioNodo = obj.getJSONObject("usuario");
                            String nombre = usuarioNodo.getString("nombre");
                            String apellido = usuarioNodo.getString("apellido");
                            String username = usuarioNodo.getString("username");
                            String email = usuarioNodo.getString("email");
                            boolean privado = usuarioNodo.getBoolean("privado");
                            String foto = usuarioNodo.getString("foto");
                            String descripcion = usuarioNodo.getString("descripcion");
                            String nacimiento = usuarioNodo.getString("nacimiento");

                            SessionManager sessionManager = new SessionManager(context);
                            // The session is rewritten before user is reread, so the next
                            // getUserDetails call returns the new values, including the name that
                            // llenarDatos shows.
                            sessionManager.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);

                            user = sessionManager.getUserDetails();

                            // Keeps only the server's interest ids that InteresesManager also
                            // knows, in InteresesManager's order. For example, local ids a, b, c
                            // and server list c, a, z give a, c. The inner break adds at most one
                            // entry per local id, even if the server repeats that id.
                            ArrayList<String> listIntereses = new ArrayList<>();
                            InteresesManager interesesManager = new InteresesManager(context);
                            JSONArray listIdIntereses = usuarioNodo.getJSONArray("intereses");
                            for (String id : interesesManager.getIdIntereses()) {
                                for(int i = 0; i < listIdIntereses.length(); i++){
                                    if(listIdIntereses.getString(i).equals(id)){
                                        listIntereses.add(listIdIntereses.getString(i));
                                        break;
                                    }
                                }
                            }

                            sessionManager.actualizarIntereses(listIntereses);

                            // The name comes from the session map rather than the JSON, so it
                            // takes whatever form SessionManager stores under the name key.
                            llenarDatos(user.get("name"),
                                    username,
                                    foto,
                                    descripcion);

                            swipeRefreshLayout.setRefreshing(false);
                            cargandoPerfil = false;
                        }
                        else{
                            swipeRefreshLayout.setRefreshing(false);
                            cargandoPerfil = false;
                            String mensaje = getString(R.string.usuario_error_default);
                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                    cargandoPerfil = false;
                    // On an unreadable reply the raw response body itself becomes the toast text.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()){
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                cargandoPerfil = false;
                String mensaje;
                // Timeouts and missing connectivity get the connection message. Any other Volley
                // error, such as an error status from the server, gets the generic one.
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                }
                else{
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                HashMap<String,String> params = new HashMap<>();
                params.put("session_token", session_token);
                // The token is sent as a parameter whose key comes from the session, next to the
                // session token.
                params.put(token_name,token_value);

                return params;
            }
        };

        // The request goes into the app-wide queue singleton, so it keeps running after this
        // method returns and its callbacks fire later.
        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Redraws the header from the given values and rewires its click listeners. It runs on first
     * display and after each reload, so listeners set here replace those from the previous call.
     * The photo download it starts is asynchronous and may finish after the text fields are set.
     */
    private void llenarDatos(String name, String username, String imagenPerfilLink, String descripcion){
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(username);

        String url = SERVER + imagenPerfilLink;
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                if(!isAdded()){
                    return;
                }
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), response);
                // A corner radius equal to the full height is more than half of any side, so the
                // corners are clamped to a full round. A square bitmap, such as the result
                // of the square crop, draws as a circle.
                drawable.setCornerRadius(response.getHeight());
                imagenPerfil.setImageDrawable(drawable);
            }
        }, 0, 0, null,null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()){
                    return;
                }
                String mensaje;
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                }
                else{
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        });

        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        imagenPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagenCambiar.setVisibility(View.VISIBLE);
            }
        });

        // The change button is hidden on every redraw; a tap on the photo shows it again.
        imagenCambiar.setVisibility(View.GONE);
        imagenCambiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a tap at 0 s opens the picker and sets the flag. A second tap at 1.5 s
                // is ignored. A tap at 2.1 s is accepted, because the posted runnable cleared the
                // flag at 2 s.
                if(!imagenCambiarApretado) {
                    imagenCambiarApretado = true;
                    Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            imagenCambiarApretado = false;
                        }
                    };
                    mHandler.postDelayed(mRunnable, 2000);
                    elegirImagen();
                }
            }
        });

        usuarioNombre.setText(name);
        // descripcion must not be null, since equals is called on it. An empty value shows the add
        // prompt, and the edit box and save button stay hidden until the prompt is tapped.
        if(descripcion.equals("")){
            //Mostrar texto para agregar descripcion
            agregarDescripcion.setVisibility(View.VISIBLE);

            //Ocultar edit text de descripcion
            etDescripcion.setVisibility(View.GONE);

            //Ocultar boton para agregar descripcion
            btnDescripcion.setVisibility(View.GONE);

            btnDescripcion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving needs non-empty text and an enabled button. The button is disabled
                    // before sending, so more taps do nothing until a callback enables it again.
                    if(!etDescripcion.getText().toString().isEmpty() && btnDescripcion.isEnabled()) {
                        btnDescripcion.setEnabled(false);
                        cambiarDescripcion(etDescripcion.getText().toString());
                    }
                }
            });

            agregarDescripcion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agregarDescripcion.setVisibility(View.GONE);
                    etDescripcion.setVisibility(View.VISIBLE);
                    btnDescripcion.setVisibility(View.VISIBLE);
                }
            });

            //Ocultar texto de descripcion
            usuarioDescripcion.setVisibility(View.GONE);
        }
        else{
            //Ocultar texto para agregar descripcion
            agregarDescripcion.setVisibility(View.GONE);

            //Ocultar edit text de descripcion
            etDescripcion.setVisibility(View.GONE);

            //Ocultar boton para agregar descripcion
            btnDescripcion.setVisibility(View.GONE);

            //Mostrar texto de descripcion
            usuarioDescripcion.setVisibility(View.VISIBLE);
            usuarioDescripcion.setText(descripcion);
        }
    }

    /**
     * Sends a new description. On success it writes the description into the session with the
     * other stored fields and swaps the editor for the plain text view. The button disabled by the
     * click handler is re-enabled by the reply handler and, while the fragment is attached, by the
     * error handler.
     */
    private void cambiarDescripcion(final String descripcion_nueva){
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest request = new StringRequest(Request.Method.POST, SERVER_CAMBIAR_DESCRIPCION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // Re-enabled before parsing, so the user can try again even when the reply
                    // cannot be read.
                    btnDescripcion.setEnabled(true);
                    JSONObject obj = new JSONObject(response);
                    if(!obj.getBoolean("error")){
                        //Traer datos de sesion_manager
                        String nombre = user.get("nombre");
                        String apellido = user.get("apellido");
                        String email = user.get("email");
                        String username = user.get("username");
                        String foto = user.get("foto");
                        String nacimiento = user.get("nacimiento");
                        // privacidad is stored as text; only the exact value "SI" counts as
                        // private.
                        boolean privado = (user.get("privacidad").equals("SI"));

                        SessionManager sessionManager = new SessionManager(context);
                        // All other fields are copied back from the current snapshot, so only the
                        // description changes in this write.
                        sessionManager.actualizarDatosCompleto(nombre, apellido, email, username, descripcion_nueva, foto, nacimiento, privado);

                        user = sessionManager.getUserDetails();

                        //Ocultar texto para agregar descripcion
                        agregarDescripcion.setVisibility(View.GONE);

                        //Ocultar edit text de descripcion
                        etDescripcion.setVisibility(View.GONE);

                        //Ocultar boton para agregar descripcion
                        btnDescripcion.setVisibility(View.GONE);

                        //Mostrar texto de descripcion
                        usuarioDescripcion.setVisibility(View.VISIBLE);
                        usuarioDescripcion.setText(descripcion_nueva);
                    }
                    else{
                        if(!isAdded()){
                            return;
                        }
                        String mensaje = getString(R.string.usuario_error_default);
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()){
                    return;
                }
                btnDescripcion.setEnabled(true);
                String mensaje;
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                }
                else{
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                HashMap<String,String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("descripcion", descripcion_nueva);
                params.put(token_name, token_value);
                return params;
            }
        };

        // The initial timeout is 0 ms instead of Volley's default; the retry count and backoff
        // multiplier keep their defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Starts the photo flow. With permission it opens the gallery at once; otherwise it asks
     * first, and onRequestPermissionsResult continues the flow.
     */
    private void elegirImagen() {
        if(!hasPermissionReadExternalStorage()) {
            askForPermissionReadExternalStorage();
        }
        else{
            galleryOpen();
        }
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked, and the result is true only for PERMISSION_GRANTED.
     */
    private boolean hasPermissionReadExternalStorage() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void askForPermissionReadExternalStorage() {
        // Calling requestPermissions on the fragment routes the answer back to this fragment's
        // onRequestPermissionsResult with REQUEST_READ_MEDIA.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_MEDIA);
        if(hasPermissionReadExternalStorage()){
            galleryOpen();
        }
    }

    private void galleryOpen() {
        // ACTION_PICK on the external images collection returns the chosen image's content URI as
        // the result Intent's data. The chooser lets the user pick which app handles the request.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(i, getString(R.string.profile_title_gallery)), GALERIA_ABIERTO_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results arrive in two steps: the gallery pick starts the crop, and the crop result
        // starts the upload. A cancelled pick, or one with no data, does nothing.
        if (requestCode == GALERIA_ABIERTO_REQUEST) {
            if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                beginCrop(data.getData());
            }
        }
        else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_READ_MEDIA){
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is treated as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                galleryOpen();
            }
            else {
                String mensaje = getString(R.string.profile_permission_error);
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file, so each new crop replaces the previous output.
        Uri destination = Uri.fromFile(new File(context.getCacheDir(), "image_cropped"));
        // asSquare fixes the aspect ratio to 1:1, which keeps the rounded drawable circular.
        startActivityForResult(Crop.of(source, destination).asSquare().getIntent(context), Crop.REQUEST_CROP);
    }

    private void handleCrop(int resultCode, Intent result) {
        // A cancelled crop matches neither branch and is ignored without a message.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            subirImagenRecortada(result);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(context, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the cropped file into an upright JPEG and sends it as Base64. An IOException while
     * reading the bitmap or its EXIF data ends the flow with a toast and no upload.
     */
    private void subirImagenRecortada(Intent result){
        try {
            // Hidden first, so the button is gone even if decoding fails below.
            imagenCambiar.setVisibility(View.GONE);
            Uri imagenRecortada = Crop.getOutput(result);
            Bitmap imagenBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imagenRecortada);

            // The crop output is the file URI made in beginCrop, so its path is a real file path
            // that ExifInterface can open.
            ExifInterface exif = new ExifInterface(imagenRecortada.getPath());
            int orientacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            // Only the three plain rotations are handled. Other orientation values, such as
            // mirrored ones, leave the matrix as identity, so the bitmap is copied unchanged.
            if(orientacion == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            }
            else if(orientacion == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            }
            else if(orientacion == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // A 90 or 270 degree matrix swaps width and height, and filter true smooths the
            // rotated pixels. A square crop keeps its size.
            Bitmap imagenRotada = Bitmap.createBitmap(imagenBitmap, 0, 0, imagenBitmap.getWidth(), imagenBitmap.getHeight(), matrix, true);

            ByteArrayOutputStream imagenbyte = new ByteArrayOutputStream();
            // Quality 100 gives the largest JPEG, and Base64 then grows it by about a third before
            // it is posted as a form field.
            imagenRotada.compress(Bitmap.CompressFormat.JPEG, 100, imagenbyte);

            String imagenBase64 = Base64.encodeToString(imagenbyte.toByteArray(), Base64.DEFAULT);

            enviarImagen(imagenBase64);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the photo, stores the returned path in the session, then downloads and shows the
     * stored image through cargarImagen.
     */
    private void enviarImagen(final String imagenBase64){
        // The progress bar stays visible through the upload and the image download that follows.
        // It is hidden by cargarImagen's callbacks or by the upload's error paths, an unreadable
        // reply included.
        imagenProgressBar.setVisibility(View.VISIBLE);

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest request = new StringRequest(Request.Method.POST, SERVER_CAMBIAR_FOTO_PERFIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject obj = new JSONObject(response);
                    if (!obj.getBoolean("error")) {
                        // The server returns the new photo path in foto_usuario. It is stored,
                        // then loaded with the same SERVER prefix used in llenarDatos.
                        String foto = obj.getString("foto_usuario");
                        String nombre = user.get("nombre");
                        String apellido = user.get("apellido");
                        String descripcion = user.get("descripcion");
                        String nacimiento = user.get("nacimiento");
                        boolean privado = (user.get("privacidad").equals("SI"));

                        SessionManager sessionManager = new SessionManager(context);
                        // This call passes no email or username; every other field comes from the
                        // current snapshot except the new photo path.
                        sessionManager.actualizarDatos(nombre, apellido, descripcion, foto, nacimiento, privado);

                        user = sessionManager.getUserDetails();

                        cargarImagen(foto);
                    }
                    else{
                        if(!isAdded()){
                            return;
                        }
                        imagenProgressBar.setVisibility(View.GONE); //Ocultar progress bar
                        String mensaje = getString(R.string.usuario_error_default);
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    imagenProgressBar.setVisibility(View.GONE); //Ocultar progress bar
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()){
                    return;
                }
                imagenProgressBar.setVisibility(View.GONE); //Ocultar progress bar

                String mensaje;
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                }
                else{
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                HashMap<String,String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("foto_base64", imagenBase64);
                params.put(token_name,token_value);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }
    /**
     * Downloads the photo at SERVER plus the given path and shows it rounded, as llenarDatos does.
     * Unlike llenarDatos, it also hides the progress bar on both success and failure while the
     * fragment is attached.
     */
    private void cargarImagen(String imagenPerfilLink){
        String url = SERVER + imagenPerfilLink;
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                if(!isAdded()){
                    return;
                }
                imagenProgressBar.setVisibility(View.GONE); //Ocultar progress bar
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), response);
                drawable.setCornerRadius(response.getHeight());
                imagenPerfil.setImageDrawable(drawable);
            }
        }, 0, 0, null,null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()){
                    return;
                }
                imagenProgressBar.setVisibility(View.GONE); //Ocultar progress bar
                String mensaje;
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                }
                else{
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        });

        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

    }

    /**
     * Keeps the fragments and their titles in two parallel lists indexed by tab position.
     * addFragment appends to both, so entries at the same index belong together.
     */
    public class UsuarioPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        public UsuarioPagerAdapter(FragmentManager fm) {
            // With this behavior only the selected tab's fragment is resumed; the others stop at
            // STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * After a recreation the child fragment manager restores the tabs; the restored fragments
         * replace the new ones, so onRefresh reaches the tabs on screen.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // The count is the number of fragments added, two for this screen.
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
