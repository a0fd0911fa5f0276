/*
 * Decides whether a release announced by the manifest may be offered: validate() throws with the
 * reason when it may not, and returns otherwise.
 */
package pt.dorsatec.spotyclip;

final class UpdatePolicy {
    private UpdatePolicy() {}

    static void validate(long current, long code, String version, String url, String hash, long bytes)
            throws Exception {
        if (code <= current) throw new Exception("Versão não é mais recente");
        if (version.isEmpty()) throw new Exception("Versão sem nome");
        // connect() only accepts HTTPS, and download() compares the hash ignoring case.
        if (!url.regionMatches(true, 0, "https://", 0, 8)) throw new Exception("Endereço não seguro");
        if (!hash.matches("[0-9a-fA-F]{64}")) throw new Exception("SHA-256 inválido");
        // download() stops past 32 MiB, so a larger announced size could never complete.
        if (bytes < 1 || bytes > 32L * 1024 * 1024) throw new Exception("Tamanho inválido");
    }
}
