// Stand-in for the app's server: its self-signed TLS certificate (made with the JDK's keytool).
package com.welsanor.inteam.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the PKCS12 key store named by the setting, or makes one with keytool (CN=localhost,
 * SAN localhost and 127.0.0.1, ten years) the first time. The file is kept, so the certificate
 * (and its serial number, which the app remembers when the user trusts it) stays the same.
 */
final class Tls {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String ALIAS = "backend";

    final SSLContext context;
    final X509Certificate certificate;

    Tls(String keystorePath) throws Exception {
        // by default the file tools/servers.sh uses, so both present the same certificate
        File file = keystorePath != null ? new File(keystorePath)
                : new File(System.getenv().getOrDefault("INTEAM_SERVERS_DIR", "/tmp/inteam-servers"), "backend.p12");
        if (!file.exists()) generate(file);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        String alias = ks.aliases().nextElement();
        certificate = (X509Certificate) ks.getCertificate(alias);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
    }

    private static void generate(File file) throws Exception {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Path tmp = Files.createTempFile(file.getParentFile() == null ? Path.of(".") : file.getParentFile().toPath(),
                "keystore", ".p12");
        Files.delete(tmp);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(List.of(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=inTeam stand-in",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", tmp.toString(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)))
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(out));
        }
        // another process may have made it meanwhile: keep the first one
        if (!file.exists()) Files.move(tmp, file.toPath());
        else Files.deleteIfExists(tmp);
    }
}
