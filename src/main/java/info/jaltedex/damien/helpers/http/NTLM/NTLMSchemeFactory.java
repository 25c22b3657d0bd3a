/*
 * Supplies the HTTP client with NTLM authentication schemes, each a new NTLMScheme backed by a new
 * JCIFSEngine, ignoring the params argument.
 */
package info.jaltedex.damien.helpers.http.NTLM;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }

}
