// Stand-in for the host platform: the pages of the gateway's web interface, by navigation category.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WebResourceManager {

    /**
     * A page: its category, label, position, the path it is opened at, its title and its code.
     */
    public record Page(String category, String categoryLabel, String label, int position, String path, String title,
                       SystemJsModule module) {
    }

    private final List<Page> pages = new CopyOnWriteArrayList<>();
    private final NavigationModel navigationModel = new NavigationModel();

    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    public List<Page> getPages() {
        return pages;
    }

    public final class NavigationModel {

        private final Section services = new Section();

        public Section getServices() {
            return services;
        }
    }

    public final class Section {

        public Section addCategory(String id, Consumer<CategoryBuilder> configure) {
            configure.accept(new CategoryBuilder(id));
            return this;
        }
    }

    public final class CategoryBuilder {

        private final String id;
        private String label;

        private CategoryBuilder(String id) {
            this.id = id;
            this.label = id;
        }

        public CategoryBuilder label(String label) {
            this.label = label;
            return this;
        }

        public CategoryBuilder addPage(String label, Consumer<PageBuilder> configure) {
            PageBuilder page = new PageBuilder();
            configure.accept(page);
            pages.add(new Page(id, this.label, label, page.position, page.path, page.title, page.module));
            return this;
        }
    }

    public static final class PageBuilder {

        private int position;
        private String path;
        private String title;
        private SystemJsModule module;

        public PageBuilder position(int position) {
            this.position = position;
            return this;
        }

        public PageBuilder mount(String path, String title, SystemJsModule module) {
            this.path = path;
            this.title = title;
            this.module = module;
            return this;
        }
    }
}
