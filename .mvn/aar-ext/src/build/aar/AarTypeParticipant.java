package build.aar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.DependencyGraphTransformationContext;
import org.eclipse.aether.collection.DependencyGraphTransformer;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner;
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver;
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector;
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector;

/**
 * Maven core extension. Many Android library POMs (written by Gradle) declare
 * dependencies on other AARs without {@code <type>aar</type>}; Maven then asks
 * for a .jar that does not exist. Before Maven's conflict resolution runs, this
 * rewrites every dependency node whose own POM says {@code <packaging>aar</packaging>}
 * to type/extension "aar", so jar- and aar-typed references to the same library
 * meet in one conflict group and the .aar file gets resolved.
 *
 * <p>In a graph that holds an AAR it also makes version conflicts pick the highest
 * version, as Gradle does (the app and its libraries were built that way), instead of
 * Maven's nearest; {@code -Daar.conflicts=nearest} keeps Maven's rule. Graphs without
 * an AAR (plugins, plain jar projects) keep Maven's rule always.
 */
@Named("aar-type-fix")
@Singleton
public class AarTypeParticipant extends AbstractMavenLifecycleParticipant {

    @Override
    public void afterSessionStart(MavenSession session) {
        RepositorySystemSession rs = session.getRepositorySession();
        if (rs instanceof DefaultRepositorySystemSession) {
            DefaultRepositorySystemSession d = (DefaultRepositorySystemSession) rs;
            String mode = session.getUserProperties().getProperty("aar.conflicts",
                    session.getSystemProperties().getProperty("aar.conflicts", "highest"));
            DependencyGraphTransformer maven = d.getDependencyGraphTransformer();
            // same chain as Maven 3.8's default, with the version selector swapped
            DependencyGraphTransformer highest = new ChainedDependencyGraphTransformer(
                    new ConflictResolver(new HighestVersionSelector(), new JavaScopeSelector(),
                            new SimpleOptionalitySelector(), new JavaScopeDeriver()),
                    new JavaDependencyContextRefiner());
            d.setDependencyGraphTransformer(new Fixer(maven, "nearest".equals(mode) ? maven : highest));
        }
    }

    /**
     * Rewrites AAR nodes, then hands the graph on: to the highest-version chain when the
     * graph holds an AAR (an Android project), else (plugins, plain jars) to Maven's own.
     */
    static final class Fixer implements DependencyGraphTransformer {
        private static final Pattern AAR = Pattern.compile("<packaging>\\s*aar\\s*</packaging>");
        private final Map<String, Boolean> cache = new ConcurrentHashMap<>();
        private final DependencyGraphTransformer plain;
        private final DependencyGraphTransformer android;

        Fixer(DependencyGraphTransformer plain, DependencyGraphTransformer android) {
            this.plain = plain;
            this.android = android;
        }

        @Override
        public DependencyNode transformGraph(DependencyNode root, DependencyGraphTransformationContext ctx)
                throws org.eclipse.aether.RepositoryException {
            boolean anyAar = false;
            RepositorySystemSession s = ctx.getSession();
            File base = s.getLocalRepository().getBasedir();
            Set<DependencyNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            Deque<DependencyNode> todo = new ArrayDeque<>();
            todo.push(root);
            while (!todo.isEmpty()) {
                DependencyNode n = todo.pop();
                if (!seen.add(n)) continue;
                Artifact a = n.getArtifact();
                if (n != root && a != null && "aar".equals(a.getExtension())) anyAar = true;
                if (n != root && a != null && "jar".equals(a.getExtension()) && a.getClassifier().isEmpty()
                        && isAar(s, base, a)) {
                    Map<String, String> p = new HashMap<>(a.getProperties());
                    p.put("type", "aar");
                    p.put("language", "none");
                    p.put("constitutesBuildPath", "false");
                    p.put("includesDependencies", "false");
                    n.setArtifact(new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "aar",
                            a.getVersion(), p, (File) null));
                    anyAar = true;
                }
                for (DependencyNode c : n.getChildren()) todo.push(c);
            }
            DependencyGraphTransformer next = anyAar ? android : plain;
            return next == null ? root : next.transformGraph(root, ctx);
        }

        private boolean isAar(RepositorySystemSession s, File base, Artifact a) {
            String key = a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion();
            Boolean r = cache.get(key);
            if (r == null) {
                r = Boolean.FALSE;
                Artifact pom = new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "pom", a.getVersion());
                File f = new File(base, s.getLocalRepositoryManager().getPathForLocalArtifact(pom));
                try {
                    if (f.isFile()) {
                        r = AAR.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).find();
                    }
                } catch (Exception ignored) {
                    // leave the node as it is
                }
                cache.put(key, r);
            }
            return r;
        }
    }

    /** Highest version wins; among equal versions the nearest one. */
    static final class HighestVersionSelector extends ConflictResolver.VersionSelector {
        @Override
        public void selectVersion(ConflictResolver.ConflictContext context) {
            ConflictResolver.ConflictItem best = null;
            for (ConflictResolver.ConflictItem item : context.getItems()) {
                if (best == null) {
                    best = item;
                    continue;
                }
                if (item.getNode().getVersion() == null || best.getNode().getVersion() == null) continue;
                int c = item.getNode().getVersion().compareTo(best.getNode().getVersion());
                if (c > 0 || (c == 0 && item.getDepth() < best.getDepth())) best = item;
            }
            context.setWinner(best);
        }
    }
}
