// Shows one slide of each slider at a time: the next after data-delay ms unless data-auto-slide is false,
// with previous and next controls unless data-navigation is never or false.
(function () {
    function start(slider) {
        var slides = slider.querySelectorAll('.imageslider-slide'), current = 0;
        function show(index) {
            current = (index + slides.length) % slides.length;
            for (var i = 0; i < slides.length; i++) {
                slides[i].style.display = i === current ? '' : 'none';
            }
        }
        if (slides.length < 2) {
            return;
        }
        var navigation = slider.getAttribute('data-navigation');
        if (navigation !== 'never' && navigation !== 'false') {
            ['previous', 'next'].forEach(function (direction, step) {
                var button = document.createElement('button');
                button.type = 'button';
                button.className = 'imageslider-' + direction;
                button.textContent = step ? '\u203a' : '\u2039';
                button.onclick = function () { show(current + (step ? 1 : -1)); };
                slider.appendChild(button);
            });
        }
        if (slider.getAttribute('data-auto-slide') !== 'false') {
            setInterval(function () { show(current + 1); }, parseInt(slider.getAttribute('data-delay'), 10) || 3000);
        }
        show(0);
    }

    // An image-slider: its images come from the REST resource, for the locations separated by ;
    function load(slider) {
        var query = slider.getAttribute('data-locations').split(';').filter(function (location) { return location.trim(); })
            .map(function (location) { return 'locations=' + encodeURIComponent(location.trim()); });
        if (slider.getAttribute('data-max-images')) {
            query.push('maxImages=' + encodeURIComponent(slider.getAttribute('data-max-images')));
        }
        fetch('/rest/imageslider/1.0/images/locations?' + query.join('&')).then(function (response) { return response.json(); }).then(function (images) {
            images.forEach(function (image) {
                var slide = document.createElement('div'), img = document.createElement('img');
                slide.className = 'imageslider-slide';
                img.src = image.downloadPath;
                img.alt = image.title;
                slide.appendChild(img);
                if (image.comment) {
                    var caption = document.createElement('p');
                    caption.className = 'imageslider-caption';
                    caption.textContent = image.comment;
                    slide.appendChild(caption);
                }
                slider.appendChild(slide);
            });
            start(slider);
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        document.querySelectorAll('.imageslider').forEach(function (slider) {
            if (slider.hasAttribute('data-locations')) {
                load(slider);
            } else {
                start(slider);
            }
        });
    });
})();
