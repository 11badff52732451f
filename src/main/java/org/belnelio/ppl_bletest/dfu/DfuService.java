package org.belnelio.ppl_bletest.dfu;

import b.a.a.a.TransferService;

/**
 * The app's transfer service: the transfer library does the work, MainActivity starts it by name.
 */
public class DfuService extends TransferService {
}
