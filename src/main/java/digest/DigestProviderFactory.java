/*
 * Builds a Bouncy Castle digest calculator provider backed by the named JCA security provider; a
 * build failure surfaces as OperatorCreationException.
 */
package digest;

import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class DigestProviderFactory {

    public static DigestCalculatorProvider createProvider(String providerName) throws OperatorCreationException {
        return new JcaDigestCalculatorProviderBuilder().setProvider(providerName).build();
    }
}
