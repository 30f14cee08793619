// Stand-in for Pufferfish's skills ClientSkillConfig: a skill node as the client knows it (id and root flag).
package net.puffish.skillsmod.client.config.skill;

public final class ClientSkillConfig {
    private final String id;
    private final boolean root;

    public ClientSkillConfig(String id, boolean root) {
        this.id = id;
        this.root = root;
    }

    public String id() {
        return id;
    }

    public boolean isRoot() {
        return root;
    }
}
