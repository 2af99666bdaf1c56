package com.lorlavan.tpvvinapplibrary.data.remote.ssl;

/**
 * The gateway's certificates that HTTPS trusts (Base64 DER). The gateway's own certificates can't be
 * had here: none is pinned, so HTTPS to a gateway is refused and the gateway is reached through the
 * app's setting url_pasarela_pago, on this machine.
 */
final class PinnedCertificates {

    static final String[] certificates = {};
}
