<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Activation failed</title></head>
<body>
<h1>Activation failed</h1>
<p>Your account could not be activated. Please try again later.</p>
</body>
</html>
