package app.camera;

/**
 * Canon EOS R bodies: the EOS protocol (their CR3 files take the CR3 parser of BaseProtocol).
 */
class EosRHandler extends BaseProtocol {
    EosRHandler(boolean highRes) {
        super(highRes);
    }
}
