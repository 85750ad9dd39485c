/*
 * Exposes the private SharedPreferences file "familia" as typed properties. Each getter reads its
 * key again, and each setter writes one key with apply, which updates memory at once and saves to
 * disk in the background. Any code can build a new Prefs for a single call, because instances
 * using the same file see the same stored values. Lists and maps are kept as JSON text, and if
 * that text cannot be parsed the getter returns an empty JSONArray or JSONObject instead of
 * throwing. Each read returns a newly parsed object, so edits to it persist only when the whole
 * object is assigned back.
 */
package br.com.bramerio.familia

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class Prefs(ctx: Context) {
    /**
     * MODE_PRIVATE makes the file readable only by this app.
     */
    private val p: SharedPreferences = ctx.getSharedPreferences("familia", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, because putString with a null value acts as a remove; the
     * getter then returns null again.
     */
    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }

    var nome: String?
        get() = p.getString("nome", null)
        set(v) { p.edit().putString("nome", v).apply() }

    /**
     * Stored under the key "intervalo", not the property name, so renaming the key would lose
     * saved values; it reads 5 when unset.
     */
    var intervaloMin: Int
        get() = p.getInt("intervalo", 5)
        set(v) { p.edit().putInt("intervalo", v).apply() }

    /**
     * Long fields here read 0 until they are first written.
     */
    var ultimoEnvio: Long
        get() = p.getLong("ultimoEnvio", 0)
        set(v) { p.edit().putLong("ultimoEnvio", v).apply() }

    var ultimoErro: String?
        get() = p.getString("ultimoErro", null)
        set(v) { p.edit().putString("ultimoErro", v).apply() }

    /**
     * To change it, read, modify and assign back; setting rewrites the whole array as one string.
     */
    var fila: JSONArray
        get() = try { JSONArray(p.getString("fila", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { p.edit().putString("fila", v.toString()).apply() }

    /**
     * Permissoes.estado reports this array's length as the contact count.
     */
    var contatos: JSONArray
        get() = try { JSONArray(p.getString("contatos", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { p.edit().putString("contatos", v.toString()).apply() }

    var periodos: JSONArray
        get() = try { JSONArray(p.getString("periodos", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { p.edit().putString("periodos", v.toString()).apply() }

    var regras: JSONObject
        get() = try { JSONObject(p.getString("regras", "{}")) } catch (e: Exception) { JSONObject() }
        set(v) { p.edit().putString("regras", v.toString()).apply() }

    var alarmeVisto: Long
        get() = p.getLong("alarmeVisto", 0)
        set(v) { p.edit().putLong("alarmeVisto", v).apply() }

    var ultimoUso: Long
        get() = p.getLong("ultimoUso", 0)
        set(v) { p.edit().putLong("ultimoUso", v).apply() }

    var ultimoSync: Long
        get() = p.getLong("ultimoSync", 0)
        set(v) { p.edit().putLong("ultimoSync", v).apply() }

    var panicoPendente: String?
        get() = p.getString("panicoPendente", null)
        set(v) { p.edit().putString("panicoPendente", v).apply() }

    /**
     * A deadline in epoch milliseconds. Panico.disparar sets it 900,000 ms (15 minutes) ahead,
     * Panico.ativo is true while it exceeds the current time, and cancelling or ending writes 0.
     */
    var panicoAte: Long
        get() = p.getLong("panicoAte", 0)
        set(v) { p.edit().putLong("panicoAte", v).apply() }

    var liberadoAte: Long
        get() = p.getLong("liberadoAte", 0)
        set(v) { p.edit().putLong("liberadoAte", v).apply() }

    /**
     * Reads false on a fresh install until something writes true.
     */
    var setupCompleto: Boolean
        get() = p.getBoolean("setupCompleto", false)
        set(v) { p.edit().putBoolean("setupCompleto", v).apply() }

    // --- Modo Pais ---
    var modoPais: Boolean
        get() = p.getBoolean("modoPais", false)
        set(v) { p.edit().putBoolean("modoPais", v).apply() }

    var tokenPais: String?
        get() = p.getString("tokenPais", null)
        set(v) { p.edit().putString("tokenPais", v).apply() }

    /** Se a vigia está ligada. Padrão: ligada. */
    var vigiaLigada: Boolean
        get() = p.getBoolean("vigiaLigada", true)
        set(v) { p.edit().putBoolean("vigiaLigada", v).apply() }

    /** Senha dos pais, guardada já cifrada. */
    var senhaPaisCifrada: String?
        get() = p.getString("senhaPais", null)
        set(v) { p.edit().putString("senhaPais", v).apply() }

    var nomePais: String?
        get() = p.getString("nomePais", null)
        set(v) { p.edit().putString("nomePais", v).apply() }

    // --- Pânico dos pais ---
    var panicosPais: JSONArray
        get() = try { JSONArray(p.getString("panicosPais", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { p.edit().putString("panicosPais", v.toString()).apply() }

    /** Momento da última consulta. */
    var consultaPais: Long
        get() = p.getLong("consultaPais", 0)
        set(v) { p.edit().putLong("consultaPais", v).apply() }

    /** Último erro (null = nenhum). */
    var erroPais: String?
        get() = p.getString("erroPais", null)
        set(v) { p.edit().putString("erroPais", v).apply() }

    var tocadosPais: JSONObject
        get() = try { JSONObject(p.getString("tocadosPais", "{}")) } catch (e: Exception) { JSONObject() }
        set(v) { p.edit().putString("tocadosPais", v.toString()).apply() }

    /**
     * Each getter call parses the stored string again, so reading it inside a loop repeats the
     * parse.
     */
    var recebiIds: JSONArray
        get() = try { JSONArray(p.getString("recebiIds", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { p.edit().putString("recebiIds", v.toString()).apply() }

    /** Confirmações de recebimento ainda pendentes. */
    var recebiPendente: JSONArray
        get() = try { JSONArray(p.getString("recebiPendente", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { p.edit().putString("recebiPendente", v.toString()).apply() }

    var silencioAte: Long
        get() = p.getLong("silencioAte", 0)
        set(v) { p.edit().putLong("silencioAte", v).apply() }

    var panicoServidor: String?
        get() = p.getString("panicoServidor", null)
        set(v) { p.edit().putString("panicoServidor", v).apply() }

    var recebidoAvisado: String?
        get() = p.getString("recebidoAvisado", null)
        set(v) { p.edit().putString("recebidoAvisado", v).apply() }

}
