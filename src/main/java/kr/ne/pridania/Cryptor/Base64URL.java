/*
 * Swaps the Base64 characters '=', '+' and '/' for '.', '-' and '_' and back again, so encoded
 * text fits in URLs; decode also rewrites any of those three characters that were already present.
 */
package kr.ne.pridania.Cryptor;

public class Base64URL {
    public static String encode(String pass)
    {
        String retVar = pass.replaceAll("\\=", ".");
        retVar = retVar.replaceAll("\\+","-");
        retVar = retVar.replaceAll("\\/","_");
        return retVar;
    }
    public static String decode(String pass)
    {
        String retVar = pass.replaceAll("\\.", "=");
        retVar = retVar.replaceAll("\\-","+");
        retVar = retVar.replaceAll("\\_","/");
        return retVar;
    }
}
