<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Account activated</title></head>
<body>
<h1>Account activated</h1>
<p>Your account is active. You can now log in.</p>
</body>
</html>
