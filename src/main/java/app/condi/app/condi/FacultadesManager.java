/*
 * Maps string ids to localized names of faculties and degree programs, and maps each faculty id to
 * the ids of its programs. The methods chain together: getIdFacultades lists faculty ids,
 * getNombreFacultad turns each one into display text, getIdCarreras takes a chosen faculty id and
 * returns its program ids, and getNombreCarrera resolves each of those ids. The only shared state
 * is the Context used to read string resources. Ids are compared as exact strings, and an unknown
 * id yields an empty string or an empty array instead of an exception.
 */
package app.condi.app.condi;

import android.content.Context;

/**
 * The tables here are hardcoded in four switch/array blocks that must stay in step. Faculty ids
 * run from "1" to "16" and program ids from "1" to "80", and each program id belongs to exactly
 * one faculty. Adding an entry means editing both the id list and the matching name switch.
 */
public class FacultadesManager {

    /**
     * Used only to call getString on resource ids, so names follow the device locale each time a
     * lookup runs. The instance keeps this reference for its whole lifetime.
     */
    private Context context;

    /**
     * The given Context is stored as is and not checked. A null Context only fails later, when a
     * name lookup calls getString on it.
     */
    public FacultadesManager(Context context) {
        this.context = context;
    }

    /**
     * A new array is built on every call, so callers may modify the result without affecting later
     * calls. Order is ascending numeric, "1" through "16", and each entry has a matching case in
     * getNombreFacultad.
     */
    public String[] getIdFacultades() {
        return new String[]{
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16"
        };
    }

    /**
     * Resolves a faculty id from getIdFacultades to its localized label by reading a string
     * resource through the stored Context. For example, "5" reads R.string.facultades_unc_medicas.
     */
    public String getNombreFacultad(String idFacultad) {
        // Java's switch on a String compares with equals, so the match is exact. Neither " 5",
        // "05" nor 5 as an int would match "5", and a null idFacultad throws NullPointerException
        // before any case is tried.
        switch(idFacultad) {
            case "1":
                return context.getString(R.string.facultades_unlar);
            case "2":
                return context.getString(R.string.facultades_unc_derecho);
            case "3":
                return context.getString(R.string.facultades_unc_exactas);
            case "4":
                return context.getString(R.string.facultades_unc_aquitectura);
            case "5":
                return context.getString(R.string.facultades_unc_medicas);
            case "6":
                return context.getString(R.string.facultades_unc_odontologia);
            case "7":
                return context.getString(R.string.facultades_unc_comunicacion);
            case "8":
                return context.getString(R.string.facultades_unc_agropecuarias);
            case "9":
                return context.getString(R.string.facultades_unc_economicas);
            case "10":
                return context.getString(R.string.facultades_unc_lenguas);
            case "11":
                return context.getString(R.string.facultades_unc_quimicas);
            case "12":
                return context.getString(R.string.facultades_unc_sociales);
            case "13":
                return context.getString(R.string.facultades_unc_filosofia);
            case "14":
                return context.getString(R.string.facultades_unc_artes);
            case "15":
                return context.getString(R.string.facultades_unc_famaf);
            case "16":
                return context.getString(R.string.facultades_unc_psicologia);
        }
        // Reached for any id outside "1" to "16". The empty string lets a caller show a blank
        // label without a null check, but it cannot be told apart from a resource that is itself
        // empty.
        return "";
    }

    /**
     * Returns the program ids for one faculty, to be passed to getNombreCarrera. Each faculty owns
     * a contiguous block, and together the blocks cover "1" to "80" with no gaps or overlaps. For
     * example, "3" gives the sixteen ids "4" to "19", and "16" gives "78", "79" and "80". A new
     * array is returned on every call.
     */
    public String[] getIdCarreras(String idFacultad) {
        // As in getNombreFacultad, matching is exact string equality, and a null id throws
        // NullPointerException.
        switch(idFacultad) {
            case "1":
                // Faculty "1" is a known id but has no programs. Its result is the same empty
                // array that an unknown id gets at the end of the method, so callers cannot use
                // the array length to tell the two apart.
                return new String[]{};
            case "2":
                // Program ids are numbered globally, not per faculty, which is why this list
                // starts at "1" while the next faculty continues from "4". A new program inserted
                // in the middle would shift every later id unless it is appended after "80".
                return new String[]{
                        "1",
                        "2",
                        "3"
                };
            case "3":
                return new String[]{
                        "4",
                        "5",
                        "6",
                        "7",
                        "8",
                        "9",
                        "10",
                        "11",
                        "12",
                        "13",
                        "14",
                        "15",
                        "16",
                        "17",
                        "18",
                        "19"
                };
            case "4":
                return new String[]{
                        "20",
                        "21"
                };
            case "5":
                return new String[]{
                        "22",
                        "23",
                        "24",
                        "25",
                        "26",
                        "27",
                        "28"
                };
            case "6":
                // The only single-program faculty. The one-element array still goes through the
                // same loop as larger lists.
                return new String[]{"29"};
            case "7":
                return new String[]{
                      "30",
                      "31",
                      "32",
                      "33",
                      "34",
                      "35"
                };
            case "8":
                return new String[]{
                        "36",
                        "37",
                        "38",
                        "39"
                };
            case "9":
                return new String[]{
                        "40",
                        "41",
                        "42",
                        "43"
                };
            case "10":
                return new String[]{
                        "44",
                        "45",
                        "46",
                        "47",
                        "48",
                        "49"
                };
            case "11":
                return new String[]{
                        "50",
                        "51",
                        "52",
                        "53"
                };
            case "12":
                return new String[]{
                        "54",
                        "55",
                        "56"
                };
            case "13":
                return new String[]{
                        "57",
                        "58",
                        "59",
                        "60",
                        "61",
                        "62",
                        "63",
                        "64"
                };
            case "14":
                return new String[]{
                        "65",
                        "66",
                        "67",
                        "68"
                };
            case "15":
                return new String[]{
                        "69",
                        "70",
                        "71",
                        "72",
                        "73",
                        "74",
                        "75",
                        "76",
                        "77"
                };
            case "16":
                return new String[]{
                      "78",
                      "79",
                      "80"
                };
        }
        // Fallback for ids other than "1" to "16". The empty array lets callers iterate without a
        // null check.
        return new String[]{};
    }

    /**
     * Resolves a program id from getIdCarreras to its localized name through a string resource.
     * The cases follow the same faculty blocks as getIdCarreras. For example, ids "4" to "19" read
     * resources prefixed facultades_exactas_, the block returned for faculty "3". Changing a block
     * boundary in one method without the other would pair programs with the wrong faculty.
     */
    public String getNombreCarrera(String idCarrera) {
        // Matching is exact string equality. A null idCarrera throws NullPointerException.
        switch(idCarrera) {
            case "1":
                return context.getString(R.string.facultades_derecho_abogacia);
            case "2":
                return context.getString(R.string.facultades_derecho_notariado);
            case "3":
                return context.getString(R.string.facultades_derecho_profesorado);
            case "4":
                return context.getString(R.string.facultades_exactas_ciencias_biologicas);
            case "5":
                return context.getString(R.string.facultades_exactas_ciencias_geologicas);
            case "6":
                return context.getString(R.string.facultades_exactas_constructor);
            case "7":
                return context.getString(R.string.facultades_exactas_ing_aeronautica);
            case "8":
                return context.getString(R.string.facultades_exactas_ing_ambiental);
            case "9":
                return context.getString(R.string.facultades_exactas_ing_biomedica);
            case "10":
                return context.getString(R.string.facultades_exactas_ing_civil);
            case "11":
                return context.getString(R.string.facultades_exactas_ing_electromecanica);
            case "12":
                return context.getString(R.string.facultades_exactas_ing_electronica);
            case "13":
                return context.getString(R.string.facultades_exactas_ing_agrimensura);
            case "14":
                return context.getString(R.string.facultades_exactas_ing_computacion);
            case "15":
                return context.getString(R.string.facultades_exactas_ing_industrial);
            case "16":
                return context.getString(R.string.facultades_exactas_ing_mecanica);
            case "17":
                return context.getString(R.string.facultades_exactas_ing_quimica);
            case "18":
                return context.getString(R.string.facultades_exactas_profesorado_biologicas);
            case "19":
                return context.getString(R.string.facultades_exactas_tecnico_mecanico);
            case "20":
                return context.getString(R.string.facultades_arquitectura_arquitectura);
            case "21":
                return context.getString(R.string.facultades_arquitectura_diseno_industrial);
            case "22":
                return context.getString(R.string.facultades_medicas_lic_enfermeria);
            case "23":
                return context.getString(R.string.facultades_medicas_lic_fonoaudiologia);
            case "24":
                return context.getString(R.string.facultades_medicas_lic_kinesiologia);
            case "25":
                return context.getString(R.string.facultades_medicas_lic_nutricion);
            case "26":
                return context.getString(R.string.facultades_medicas_lic_bioimagenes);
            case "27":
                return context.getString(R.string.facultades_medicas_medicina);
            case "28":
                return context.getString(R.string.facultades_medicas_tec_laboratorio);
            case "29":
                return context.getString(R.string.facultades_odontologia_odontologia);
            case "30":
                // The returned text comes from whatever the resource named here holds, so a label
                // is corrected in the string resources and not in this switch.
                return context.getString(R.string.facultades_comunicacion_lincenciatura);
            case "31":
                return context.getString(R.string.facultades_comunicacion_profesorado);
            case "32":
                return context.getString(R.string.facultades_comunicacion_tec_turismo);
            case "33":
                return context.getString(R.string.facultades_comunicacion_tec_deportivo);
            case "34":
                return context.getString(R.string.facultades_comunicacion_tec_produccion);
            case "35":
                return context.getString(R.string.facultades_comunicacion_tec_rrpp);
            case "36":
                return context.getString(R.string.facultades_agropecuarias_ing_agronomica);
            case "37":
                return context.getString(R.string.facultades_agropecuarias_ing_zootecnista);
            case "38":
                return context.getString(R.string.facultades_agropecuarias_lic_agroalimentos);
            case "39":
                return context.getString(R.string.facultades_agropecuarias_tec_jardineria);
            case "40":
                return context.getString(R.string.facultades_economicas_contador);
            case "41":
                return context.getString(R.string.facultades_economicas_lic_administracion);
            case "42":
                return context.getString(R.string.facultades_economicas_lic_economia);
            case "43":
                return context.getString(R.string.facultades_economicas_lic_gestion);
            case "44":
                return context.getString(R.string.facultades_lenguas_aleman);
            case "45":
                return context.getString(R.string.facultades_lenguas_espanol);
            case "46":
                return context.getString(R.string.facultades_lenguas_frances);
            case "47":
                return context.getString(R.string.facultades_lenguas_ingles);
            case "48":
                return context.getString(R.string.facultades_lenguas_italiano);
            case "49":
                return context.getString(R.string.facultades_lenguas_portugues);
            case "50":
                return context.getString(R.string.facultades_quimicas_bioquimica);
            case "51":
                return context.getString(R.string.facultades_quimicas_farmacia);
            case "52":
                return context.getString(R.string.facultades_quimicas_lic_biotecnologia);
            case "53":
                return context.getString(R.string.facultades_quimicas_lic_quimica);
            case "54":
                return context.getString(R.string.facultades_sociales_lic_politica);
            case "55":
                return context.getString(R.string.facultades_sociales_lic_sociologia);
            case "56":
                return context.getString(R.string.facultades_sociales_lic_trabajo);
            case "57":
                return context.getString(R.string.facultades_filosofia_antropologia);
            case "58":
                return context.getString(R.string.facultades_filosofia_archivologia);
            case "59":
                return context.getString(R.string.facultades_filosofia_bibliotecologia);
            case "60":
                return context.getString(R.string.facultades_filosofia_educacion);
            case "61":
                return context.getString(R.string.facultades_filosofia_filosofia);
            case "62":
                return context.getString(R.string.facultades_filosofia_geografia);
            case "63":
                return context.getString(R.string.facultades_filosofia_historia);
            case "64":
                return context.getString(R.string.facultades_filosofia_letras);
            case "65":
                return context.getString(R.string.facultades_artes_visuales);
            case "66":
                return context.getString(R.string.facultades_artes_cine);
            case "67":
                return context.getString(R.string.facultades_artes_musica);
            case "68":
                return context.getString(R.string.facultades_artes_teatro);
            case "69":
                // Faculty "15" owns nine consecutive ids, "69" to "77". Its cases must stay in the
                // same order as that block in getIdCarreras.
                return context.getString(R.string.facultades_famaf_anl_computacion);
            case "70":
                return context.getString(R.string.facultades_famaf_lic_astronomia);
            case "71":
                return context.getString(R.string.facultades_famaf_lic_computacion);
            case "72":
                return context.getString(R.string.facultades_famaf_lic_fisica);
            case "73":
                return context.getString(R.string.facultades_famaf_lic_matematica);
            case "74":
                return context.getString(R.string.facultades_famaf_lic_matematica_aplicada);
            case "75":
                return context.getString(R.string.facultades_famaf_profesorado_fisica);
            case "76":
                return context.getString(R.string.facultades_famaf_profesorado_matematica);
            case "77":
                return context.getString(R.string.facultades_famaf_tec_matematica);
            case "78":
                return context.getString(R.string.facultades_psicologia_licenciatura);
            case "79":
                return context.getString(R.string.facultades_psicologia_profesorado);
            case "80":
                return context.getString(R.string.facultades_psicologia_tec_terapeutico);
        }
        // Any id outside "1" to "80" ends here with an empty string. The same happens for an id
        // that getIdCarreras never returns, so a caller passing ids from another source gets a
        // blank name instead of an error.
        return "";
    }

}
