package com.calvotor.cinnamon.meta;

import cinnamon.config.Configuration;

import com.calvotor.cinnamon.info.RuntimeInformation;
import com.typesafe.config.Config;

/**
 * Meta information about Cinnamon and the service collection that Cinnamon is integrated with.
 */
public final class CinnamonMeta {
    private final Identity hostIdentity;
    private final Identity applicationIdentity;
    private final Identity cinnamonIdentity;
    private final Descriptor versionsDescriptor;

    /**
     * Stores the given references as they are, without null checks.
     */
    public CinnamonMeta(
            Identity hostIdentity,
            Identity applicationIdentity,
            Identity cinnamonIdentity,
            Descriptor versionsDescriptor) {
        this.hostIdentity = hostIdentity;
        this.applicationIdentity = applicationIdentity;
        this.cinnamonIdentity = cinnamonIdentity;
        this.versionsDescriptor = versionsDescriptor;
    }

    /**
     * @return the host identity (machine on which the application runs).
     */
    public Identity getHostIdentity() { return hostIdentity; }

    /**
     * @return the application identity, a child of the host identity.
     */
    public Identity getApplicationIdentity() { return applicationIdentity; }

    /**
     * @return the active Cinnamon identity.
     */
    public Identity getCinnamonIdentity() { return cinnamonIdentity; }

    /**
     * @return the descriptor of the versions section.
     */
    public Descriptor getVersionsDescriptor() { return versionsDescriptor; }

    /**
     * Creates the `CinnamonMeta` information according to the `cinnamon.meta` section of
     * the given configuration.
     */
    public static CinnamonMeta fromConfig(Config config) {
        // Categories and keys for all three identities come from this section. Names come from the
        // top-level cinnamon.host and cinnamon.application settings, with RuntimeInformation
        // supplying defaults.
        Config metaIdentityConf = Configuration.getConfig(config, "cinnamon.meta.identity");

        String hostCategory = Configuration.getString(metaIdentityConf, "host.category");
        String hostKey = Configuration.getString(metaIdentityConf, "host.key");
        String hostName = Configuration.getString(config, "cinnamon.host", RuntimeInformation::getDefaultHostName);
        // Built first because it is the parent of the application identity. Host and application
        // are marked unique; the cinnamon identity is not.
        Identity hostIdentity = Identity.createFor(hostCategory, hostKey).withName(hostName).setUnique().setDestroyable().build();

        String applicationCategory = Configuration.getString(metaIdentityConf, "application.category");
        String applicationKey = Configuration.getString(metaIdentityConf, "application.key");
        String applicationName = Configuration.getString(config, "cinnamon.application", RuntimeInformation::getDefaultApplicationName);
        Identity applicationIdentity = Identity.createFor(applicationCategory, applicationKey)
                .withName(applicationName).withParent(hostIdentity).setUnique().setDestroyable().build();

        // Has no name and sits under the application identity, which gives the chain host,
        // application, cinnamon.
        Identity cinnamonIdentity = Identity.createFor(Configuration.getString(metaIdentityConf, "cinnamon.category"), Configuration.getString(metaIdentityConf, "cinnamon.key"))
                .withParent(applicationIdentity).setDestroyable().build();

        // If this section cannot be found, Descriptor.fromConfig logs an error and still builds a
        // descriptor.
        Descriptor versionsDescriptor = Descriptor.fromConfig(config, "cinnamon.meta.descriptor.versions");

        return new CinnamonMeta(hostIdentity, applicationIdentity, cinnamonIdentity, versionsDescriptor);
    }
}
