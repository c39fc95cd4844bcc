// The Historians page: lists the historian profiles with their type and status, read from the
// list and status routes of the historian-provider resource type.
System.register([], function (exports) {
    'use strict';
    var RESOURCES = '/data/api/v1/resources/com.garvozo.historian/historian-provider';

    function cell(row, text) {
        var td = document.createElement('td');
        td.textContent = text;
        row.appendChild(td);
        return td;
    }

    function render(element) {
        element.innerHTML = '<h1>Historians</h1>';
        var table = document.createElement('table');
        table.innerHTML = '<thead><tr><th>Name</th><th>Type</th><th>Enabled</th><th>Status</th></tr></thead>';
        var body = document.createElement('tbody');
        table.appendChild(body);
        element.appendChild(table);
        return fetch(RESOURCES).then(function (response) {
            return response.json();
        }).then(function (list) {
            return Promise.all(list.items.map(function (historian) {
                var row = document.createElement('tr');
                body.appendChild(row);
                cell(row, historian.name);
                cell(row, historian.type);
                cell(row, historian.enabled ? 'Yes' : 'No');
                var status = cell(row, '...');
                return fetch(RESOURCES + '/' + encodeURIComponent(historian.name) + '/status').then(function (response) {
                    return response.json();
                }).then(function (result) {
                    status.textContent = result.healthy ? 'Good' : 'Faulted: ' + Object.values(result.checks).join(', ');
                });
            }));
        });
    }

    return {
        execute: function () {
            exports('default', render);
        }
    };
});
