// Stand-in for the DCloud uni-app runtime: the runtime's core.
package io.dcloud.common.DHInterface;

public interface ICore {

    interface ICoreStatusListener {
        void onCoreReady(ICore coreHandler);

        void onCoreInitEnd(ICore coreHandler);

        boolean onCoreStop();
    }
}
